package pervasive.database;

/**
 * Base of the PSQL exceptions
 */
class PsqlException extends Exception
{
  /**
   * Leaves message and cause null; PsqlIOException is built this way.
   */
  PsqlException()
  {
  }

  PsqlException(String message, Throwable cause)
  {
  	super(message, cause);
  }
}
