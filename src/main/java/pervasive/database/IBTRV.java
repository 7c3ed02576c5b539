/*
 * Btrieve access contract. invoke runs one numbered operation using a caller-owned position block
 * and data and key buffers, returns an int status and fills OpResult. The other methods query
 * database names, data paths and table definitions.
 */
package pervasive.database;

/**
 * Btrieve access interface
 */
interface IBTRV
{
  void open();

  void close();

  int invoke(short operation, byte posBlock[], IOBuffer dataBuffer, int dataLength, IOBuffer keyBuffer, short keyLength, int keyNumber, short lockBias, byte clientId[], OpResult result) throws PsqlIOException;

  IOBuffer createIOBuffer(int size, String name);

  String getDataPath(String name) throws PsqlDDFOperationException;

  String[] getDatabaseNames(String server) throws PsqlConnectionException;

  String[] getTableNames() throws PsqlException;

  TableDDFInfo getTableDDFInfo(String tableName) throws PsqlException;
}
