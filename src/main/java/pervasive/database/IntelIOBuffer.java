package pervasive.database;

/**
 * IOBuffer in Intel (little-endian) byte order
 */
class IntelIOBuffer extends IOBuffer
{
  /**
   * Adds nothing to IOBuffer; only the type marks little-endian order.
   */
  IntelIOBuffer(int size, String name)
  {
  	super(size, name);
  }
}
