package org.postgresql.pljava;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for PL/Java's ResultSetProvider, which no registry here serves: only the two methods
 * that this project's classes implement.
 */
public interface ResultSetProvider {
	boolean assignRowValues(ResultSet receiver, int currentRow) throws SQLException;

	void close() throws SQLException;
}
