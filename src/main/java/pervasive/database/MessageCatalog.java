/*
 * Builds the connection-failure message; a null server means the local PSQL server.
 */
package pervasive.database;

/**
 * Messages of the pervasive.database library
 */
class MessageCatalog
{
  static String getServerConnectionMsg(String server)
  {
  	return server == null ? "Unable to connect to local PSQL server" : "Unable to connect to PSQL server " + server;
  }
}
