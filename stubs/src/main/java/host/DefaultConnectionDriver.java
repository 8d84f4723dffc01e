package host;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for PL/Java's default connection, which no registry here serves. Inside the server,
 * jdbc:default:connection is the calling session's own connection; here each request for it is
 * handed on to PostgreSQL's JDBC driver, at the database that the JDBC URL in the environment
 * variable KNN_DATABASE_URL names (by default the local server's postgres database).
 */
public class DefaultConnectionDriver implements Driver {
	static final String DEFAULT_URL = "jdbc:postgresql://localhost:5432/postgres?user=postgres&password=postgres";

	static {
		try {
			DriverManager.registerDriver(new DefaultConnectionDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String database = System.getenv("KNN_DATABASE_URL");
		return DriverManager.getConnection(database != null ? database : DEFAULT_URL);
	}

	@Override
	public boolean acceptsURL(String url) {
		return "jdbc:default:connection".equals(url);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
