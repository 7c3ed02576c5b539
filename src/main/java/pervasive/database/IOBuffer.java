package pervasive.database;

/**
 * A named byte buffer for Btrieve operations
 */
abstract class IOBuffer
{
	private final byte[] m_data;
	private final String m_name;

  IOBuffer(int size, String name)
  {
  	m_data = new byte[size];
  	m_name = name;
  }

  byte[] getBufferData()
  {
  	return m_data;
  }
}
