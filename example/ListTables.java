/*
 * Command-line example that connects to the btrv URI given as its one argument. It prints the
 * host's database names and the database's data path, then each table with every column's type,
 * size and offset.
 */
package pervasive.database;

/**
 * Example: lists a URI's databases, data path and tables
 */
class ListTables
{
  public static void main(String[] args) throws PsqlException
  {
  	DBURI uri = new DBURI(args[0]);
  	JNIBTRV btrv = new JNIBTRV(uri);
  	for (String name : btrv.getDatabaseNames(uri.getHost()))
  		System.out.println("database " + name);
  	System.out.println("data path " + btrv.getDataPath(uri.getDBName()));
  	for (String table : btrv.getTableNames()) {
  		System.out.println("table " + table);
  		for (TableDDFInfo.ColumnInfo column : btrv.getTableDDFInfo(table).columnInfo)
  			System.out.println("  type " + column.type + " size " + column.size + " offset " + column.offset);
  	}
  	btrv.close();
  }
}
