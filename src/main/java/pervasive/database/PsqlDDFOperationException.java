/*
 * Keeps a failed DDF operation's number and error code for callers and puts both in the message,
 * so operation 3 with error 12 reads DDF operation 3 failed with error 12.
 */
package pervasive.database;

/**
 * A DDF operation failed; thrown by the native library
 */
class PsqlDDFOperationException extends PsqlException
{
	private final int m_operation;
	private final int m_errorCode;

  PsqlDDFOperationException(int operation, int errorCode)
  {
  	super("DDF operation " + operation + " failed with error " + errorCode, null);
  	m_operation = operation;
  	m_errorCode = errorCode;
  }

  int getOperation()
  {
  	return m_operation;
  }

  int getErrorCode()
  {
  	return m_errorCode;
  }
}
