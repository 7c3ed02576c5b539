package pervasive.database;

/**
 * Result of a Btrieve operation, set by the native library
 */
class OpResult
{
	/**
	 * Bytes the last operation put in the data buffer, e.g. 3 after reading "Ann".
	 */
	int dataLength;
}
