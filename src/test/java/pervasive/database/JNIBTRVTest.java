/*
 * JUnit tests of JNIBTRV on a local demo database: catalog listing, column offsets, a raw
 * create-open-insert-read cycle through invoke, and the failures for an unknown server or an
 * unknown database.
 */
package pervasive.database;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * JNIBTRV on the demo database
 */
public class JNIBTRVTest
{
	/**
	 * Every invoke in one test shares this block, so later calls reach the file that Open set up;
	 * JUnit builds a new instance, and so a new block, for each test.
	 */
	private final byte[] m_posBlock = new byte[128];
	private final OpResult m_result = new OpResult();

  private static JNIBTRV connect(String dbName) throws PsqlException
  {
  	return new JNIBTRV(new DBURI("btrv://user@localhost/" + dbName + "?pwd=secret"));
  }

  @Test
  public void listsDatabasesAndDataPath() throws Exception
  {
  	JNIBTRV btrv = connect("demo"), other = connect("demo");
  	other.close();
  	other.close(); // a second close leaves btrv connected
  	assertEquals("stubs/data/demo", btrv.getDataPath("demo"));
  	assertArrayEquals(new String[] { "demo" }, btrv.getDatabaseNames("localhost"));
  	btrv.close();
  }

  @Test
  public void listsTablesWithColumnOffsets() throws Exception
  {
  	JNIBTRV btrv = connect("demo");
  	assertArrayEquals(new String[] { "person" }, btrv.getTableNames());
  	// The expected offsets are in column order, and eight columns share offset 25.
  	int[] offsets = { 0, 5, 25, 25, 25, 25, 25, 25, 25, 25, 26, 27 };
  	assertArrayEquals(offsets, Arrays.stream(btrv.getTableDDFInfo("person").columnInfo).mapToInt(column -> column.offset).toArray());
  	btrv.close();
  }

  /**
   * Sends the whole key buffer as the key, with key number 0, no lock bias and no client id.
   */
  private int invoke(JNIBTRV btrv, int operation, IOBuffer data, int dataLength, IOBuffer key) throws PsqlIOException
  {
  	return btrv.invoke((short) operation, m_posBlock, data, dataLength, key, (short) key.getBufferData().length, 0, (short) 0, null, m_result);
  }

  @Test
  public void insertsAndReadsRecords() throws Exception
  {
  	JNIBTRV btrv = connect("demo");
  	byte[] path = "target/person.btr".getBytes();
  	// The key buffer holds exactly the path bytes, and Create and Open receive it as the file.
  	IOBuffer key = btrv.createIOBuffer(path.length, "key"), data = btrv.createIOBuffer(16, "data");
  	System.arraycopy(path, 0, key.getBufferData(), 0, path.length);
  	assertEquals(0, invoke(btrv, 14, data, 0, key)); // Create
  	assertEquals(0, invoke(btrv, 0, data, 0, key)); // Open
  	for (String record : new String[] { "Ann", "Bob12" }) {
  		System.arraycopy(record.getBytes(), 0, data.getBufferData(), 0, record.length());
  		// Passes each record's own length, 3 and then 5, not the buffer's 16.
  		assertEquals(0, invoke(btrv, 2, data, record.length(), key)); // Insert
  	}
  	assertEquals(0, invoke(btrv, 12, data, 16, key)); // Get First
  	// Get First overwrites only three bytes of a buffer that still holds Bob12, which leaves
  	// Ann12; the result's dataLength of 3 trims it to Ann.
  	assertEquals("Ann", new String(data.getBufferData(), 0, m_result.dataLength));
  	assertEquals(0, invoke(btrv, 6, data, 16, key)); // Get Next
  	assertEquals("Bob12", new String(data.getBufferData(), 0, m_result.dataLength));
  	assertEquals(9, invoke(btrv, 6, data, 16, key)); // end of file
  	assertEquals(0, invoke(btrv, 1, data, 0, key)); // Close
  	btrv.close();
  }

  @Test
  public void unknownServerFailsToConnect() throws Exception
  {
  	JNIBTRV btrv = connect("demo");
  	PsqlConnectionException e = assertThrows(PsqlConnectionException.class, () -> new JNIBTRV(new DBURI("btrv://user@nosuchserver/demo")));
  	assertEquals("Unable to connect to PSQL server nosuchserver", e.getMessage());
  	btrv.getDataPath("demo"); // still connected
  	btrv.close();
  }

  @Test
  public void unknownDatabaseFailsToOpen() throws Exception
  {
  	JNIBTRV btrv = connect("nosuchdb");
  	// Connecting to an unknown database succeeds. The failure appears at the first table query,
  	// and its message must leave out the URI's password.
  	assertFalse(assertThrows(PsqlDatabaseOpenException.class, btrv::getTableNames).getMessage().contains("secret"));
  	btrv.close();
  }
}
