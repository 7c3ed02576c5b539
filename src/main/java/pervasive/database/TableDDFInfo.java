package pervasive.database;

/**
 * A table's DDF info: its columns, filled by the native library
 */
class TableDDFInfo
{
	ColumnInfo[] columnInfo;

  /**
   * A column: type, size and flags from the DDF, offset in a record
   */
  static class ColumnInfo
  {
  	/**
  	 * Several columns can share an offset, as the test's run of 25s shows.
  	 */
  	int type, size, flags, offset;
  }
}
