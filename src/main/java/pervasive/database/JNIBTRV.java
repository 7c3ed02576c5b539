package pervasive.database;

/**
 * Holds Btrieve implementation
 */
class JNIBTRV implements IBTRV
{
	private static final short BTRV_KEY_LENGTH 		= 255;

	private static final String dllName				= "jnibtrv";
	private static final String dllName64           = "w64jnibtrv";

	private static boolean m_loaded  				= false;
	private static boolean	m_pvStarted 			= false;
	private static int	m_connectionCnt 			= 0;

	private DBURI m_uri;
	private long m_connectionHandle 				= -1;
	private int m_dbHandle 							= -1;

  /**
   * Create a Btrieve object. Initialize JNIBTRV library.
   *
   * @exception PsqlConnectionException
   * Unable to connect to local PSQL server
   */
  JNIBTRV() throws PsqlConnectionException
  {
  	this(null);
  }

  /**
   * Create a Btrieve object. Initialize JNIBTRV library.
   * @param uri Holds parsed URI
   *
   * @exception PsqlConnectionException
   * Unable to connect to PSQL server
   */
  JNIBTRV(DBURI uri) throws PsqlConnectionException
  {
    loadDLL();
  	
  	m_uri = uri;
  	// With a null uri no connection is made and m_connectionHandle stays -1.
  	if (m_uri != null)
  		m_connectionHandle = connectServer(m_uri.getHost());
  }

  /**
   * Does nothing
   */
  @Override
  public void open()
  {
  }
  
  /**
   * Close a database and disconnect from the server
   */
  @Override
  public synchronized void close()
  {
  	// The database is closed before its connection is dropped. Resetting the handles to -1 makes a
  	// second close do nothing.
  	if (m_dbHandle != -1) {
  		_closeDatabase(m_dbHandle);
  		m_dbHandle = -1;
  	}
  	if (m_connectionHandle != -1) {
  		disconnectServer(m_connectionHandle);
  		m_connectionHandle = -1;
  	}
  }

  /**
   * The real entry point to Btrieve API
   *
   * @param operation Btrieve operation identifier
   * @param posBlock Position block name
   * @param dataBuffer Data buffer name
   * @param dataLength Data buffer length
   * @param keyBuffer Key buffer name
   * @param keyNumber Index number
   * @param clientId Client identifier
   * @param result operation result object
   *
   * @return Btrieve operation status
   */
  @Override
  public synchronized int	invoke(short operation, byte posBlock[], IOBuffer dataBuffer, int dataLength, IOBuffer keyBuffer, short keyLength, int keyNumber, short lockBias, byte clientId[], OpResult result) throws PsqlIOException
  {
  	// The native call works on the buffers' backing arrays. The method is synchronized, so calls
  	// on one instance never overlap.
  	return _invoke(operation, posBlock, dataBuffer.getBufferData(), dataLength, keyBuffer.getBufferData(), keyLength, keyNumber, lockBias, clientId, result);
  }

  /**
   * Create an IOBuffer
   * @param size Buffer size in bytes
   * @param name Buffer name
   * @return IOBuffer object
   */
  @Override
  public IOBuffer createIOBuffer(int size, String name)
  {
  	return new IntelIOBuffer(size, name);
  }

  /**
   * Get Data Path for the specified database
   * @param name Database name
   * @return DataPath
   */
  @Override
  public String getDataPath(String name) throws PsqlDDFOperationException
  {
  	return _getDataPath(m_connectionHandle, name);
  }

  /**
   * Retrieve the list of database names of given PSQL server
   * @param server Server name
   * @return list of database names
   */
  @Override
  public String[] getDatabaseNames(String server) throws PsqlConnectionException
  {
  	// This uses a separate short-lived connection and does not touch m_connectionHandle.
  	long connectionHandle = connectServer(server);
  	String[] names = _getDBNamesList(connectionHandle);
  	disconnectServer(connectionHandle);
  	return names;
  }

  /**
   * Retrieve tables names
   * @return String array of table names
   */
  @Override
  public String[] getTableNames() throws PsqlException
  {
  	// The database is opened lazily on first use and then kept until close.
  	if (m_dbHandle == -1) {
  		try {
  			m_dbHandle = _openDatabase(m_connectionHandle, m_uri.getDBName(), m_uri.getUser(), m_uri.getPassword());
  		} catch (PsqlDDFOperationException e) {
  			throw new PsqlDatabaseOpenException(m_uri, e.getOperation(), e.getErrorCode());
  		}
  	}
  	return _getTableNames(m_dbHandle);
  }

  /**
   * Retrieve a table DDF info
   * @param tableName Table name
   * @return TableDDFInfo object
   */
  @Override
  public TableDDFInfo getTableDDFInfo(String tableName) throws PsqlException
  {
  	// m_dbHandle is opened only by getTableNames. Until that runs, -1 is passed here.
  	TableDDFInfo tddfinfo = _getTableDDFInfo(m_dbHandle, tableName);
  	// Calculate record size and offsets for all fields
  	int recordSize = 0, usedBits = 0;
  	int prevType = 0;
  	for (int i = 0; i < tddfinfo.columnInfo.length; i++) {
  		// Offsets are byte offsets. Up to 8 consecutive bit columns (type 16) share one byte, and
  		// a ninth moves to the next byte. For example, bit, bit, then a 4-byte column with flag 4
  		// gives offsets 0, 0 and 2. The non-bit column first closes the bit byte (1), then skips
  		// its null indicator byte (2).
  		if (tddfinfo.columnInfo[i].type == 16) { // bit field, up to 8 share one byte
  			if (prevType == 16 && usedBits >= 8) {
  				recordSize++;
  				usedBits = 0; // 0 bits used
  			}
  			usedBits++;
  			tddfinfo.columnInfo[i].offset = recordSize;
  		} else {
  			// A non-bit column after a run of bits starts on a new byte, so the shared bit byte is
  			// counted here.
  			if (prevType == 16) {
  				recordSize++;
  				usedBits = 0;
  			}
  			// Flag 4 means a one-byte null indicator sits just before the field data, so the
  			// field's offset comes after it.
  			if ((tddfinfo.columnInfo[i].flags & 4) != 0) // null indicator
  				recordSize++;
  			tddfinfo.columnInfo[i].offset = recordSize; // current field offset
  			recordSize += tddfinfo.columnInfo[i].size; // calculates next field offset
  		}
  		prevType = tddfinfo.columnInfo[i].type;
  	}
  	return tddfinfo;
  }

  /**
   * Connect to Btrieve server
   * @param server Server name
   * @return Connection handle
   */
  private long connectServer(String server) throws PsqlConnectionException
  {
  	synchronized (JNIBTRV.class) {
	  // _startPv runs once for all instances, and only _stopPv resets it. The same class lock
	  // guards loadDLL and disconnectServer.
	  if (!m_pvStarted) {
		  _startPv();
		  m_pvStarted = true;
	  }
	  long connHandle = 0L;
	  try {
		  if (server != null)
			  server = server.equalsIgnoreCase("localhost") ? null : server; 
		  connHandle = _connectServer(server);
		  m_connectionCnt++;
	  } catch (PsqlDDFOperationException e) {
		  // The engine is stopped after a failed connect only if no other connection still counts
		  // on it.
		  if (m_connectionCnt == 0) {
			  _stopPv();
			  m_pvStarted = false;
		  }
		  throw new PsqlConnectionException(e, MessageCatalog.getServerConnectionMsg(server));
	  }
	  return connHandle;
  	}
  }
  
  /**
   * Disconnect from Btrieve server
   * @param connectionHandle Connection handle
   */
  private void disconnectServer(long connectionHandle)
  {
  	synchronized (JNIBTRV.class) {
		_disconnectServer(connectionHandle);
	  	m_connectionCnt--;
		// The last disconnect across all instances stops the engine. The next connectServer starts
		// it again.
		if (m_connectionCnt == 0 && m_pvStarted) {
			_stopPv();
		  	m_pvStarted = false;
		}
  	}
  }

  /**
   * Load Btrieve library
   */
  private synchronized static void loadDLL() throws PsqlConnectionException
  {
  	if (m_loaded)
  		return;

  	try {
        // The 64-bit library is tried first. The other name is tried only when that fails to link,
        // and any other error is wrapped at once.
        System.loadLibrary(dllName64);
     } catch(UnsatisfiedLinkError e) {
    	 try {
    	    System.loadLibrary(dllName);
    	 } catch(Throwable exn) {
    		 throw new PsqlConnectionException(exn);
    	 }
     } catch(Throwable  e) {
         throw new PsqlConnectionException(e);
     }
    	
  	// This is set only after a successful load, so a failed load is retried by the next
  	// constructor.
  	m_loaded = true;
  }

  /**
   * The real entry point to Btrieve API 
   * 
   * @param operation Btrieve operation identifier
   * @param posBlock Position block name
   * @param dataBuffer Data buffer name
   * @param dataLength Data buffer length
   * @param keyBuffer Key buffer name
   * @param keyNumber Index number
   * @param clientId Client identifier
   * @param result operation result object
   * 
   * @return Btrieve operation status
   */
  private native int _invoke(short operation, byte[] posBlock, byte[] dataBuffer, int dataLength, byte[] keyBuffer, short keyLength, int keyNumber, short lockBias, byte[] clientId, OpResult result);
  /**
   * Start Btrieve
   */
  private native void _startPv();
  /**
   * Stop Btrieve
   */
  private native void _stopPv();
  /**
   * Connect to specified server
   * @param server Server name
   * @return Connection handle
   */
  private native long _connectServer(String server) throws PsqlDDFOperationException;
  /**
   * Disconnect from specified server
   * @param connectionHandle Connection handle
   */
  private native void _disconnectServer(long connectionHandle);
  /**
   * Open specified database
   * @param connectionHandle Connection handle
   * @param dbName Database name
   * @param user User name
   * @param pswd User's password
   * @return Database handle
   */
  private native int _openDatabase(long connectionHandle, String dbName, String user, String pswd) throws PsqlDDFOperationException;
  /**
   * Close specified database
   * @param dbHandle Database handle
   */
  private native void _closeDatabase(int dbHandle);
  /**
   * Get Data path of the specified database
   * @param connectionHandle Connection handle
   * @param name Database name
   * @return Data path
   */
  private native String _getDataPath(long connectionHandle, String name) throws PsqlDDFOperationException;
  /**
   * Get Tables names
   * @param dbHandle Database handle
   * @return Tables names
   */
  private native String[] _getTableNames(int dbHandle) throws PsqlDDFOperationException;
  /**
   * Get Table DDF Info
   * @param dbHandle Database handle
   * @param tableName Table name
   * @return Tables DDF Info
   */
  private native TableDDFInfo _getTableDDFInfo(int dbHandle, String tableName) throws PsqlDDFOperationException;
  /**
   * Get Databases names
   * @param connectionHandle Connection handle
   * @return Databases names
   */
  private native String[] _getDBNamesList(long connectionHandle);
}
