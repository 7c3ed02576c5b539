package pervasive.database;

/**
 * Unable to load the Btrieve library or to connect to a PSQL server
 */
class PsqlConnectionException extends PsqlException
{
  PsqlConnectionException(Throwable cause)
  {
  	// The message is the cause's toString, or "null" for a null cause.
  	this(cause, String.valueOf(cause));
  }

  PsqlConnectionException(Throwable cause, String message)
  {
  	super(message, cause);
  }
}
