/*
 * The message names only the URI's database, never its user or password, plus the operation and
 * error code.
 */
package pervasive.database;

/**
 * Unable to open a database
 */
class PsqlDatabaseOpenException extends PsqlException
{
  PsqlDatabaseOpenException(DBURI uri, int operation, int errorCode)
  {
  	super("Unable to open database " + uri.getDBName() + " (DDF operation " + operation + ", error " + errorCode + ")", null);
  }
}
