package pervasive.database;

/**
 * A byte buffer for Btrieve operations
 */
abstract class IOBuffer
{
	private final byte[] m_data;

  /**
   * The name is not kept; the array is zero-filled with a fixed size.
   */
  IOBuffer(int size, String name)
  {
  	m_data = new byte[size];
  }

  byte[] getBufferData()
  {
  	// Returns the backing array itself, so writes go straight into the buffer.
  	return m_data;
  }
}
