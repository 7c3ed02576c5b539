package pervasive.database;

/**
 * A Btrieve I/O failure
 */
class PsqlIOException extends PsqlException
{
}
