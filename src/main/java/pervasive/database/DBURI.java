/*
 * Reads the host, user, database name and password out of a connection URI that is parsed once, at
 * construction.
 */
package pervasive.database;

import java.net.URI;

/**
 * Parsed database URI: btrv://user@host/dbname?pwd=password
 */
class DBURI
{
	private final URI m_uri;

  DBURI(String uri)
  {
  	m_uri = URI.create(uri);
  }

  String getHost()
  {
  	return m_uri.getHost();
  }

  String getDBName()
  {
  	String path = m_uri.getPath();
  	// A path of /demo gives demo; an empty path or a bare slash gives null.
  	return path == null || path.length() < 2 ? null : path.substring(1);
  }

  String getUser()
  {
  	return m_uri.getUserInfo();
  }

  String getPassword()
  {
  	String query = m_uri.getQuery();
  	return query != null && query.startsWith("pwd=") ? query.substring(4) : null;
  }
}
