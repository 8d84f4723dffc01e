/*
 * Checks that KNN returns whole trajectories, nearest first and at most k. It uses the four Trips
 * rows and a copy whose first row runs toward smaller x and y. It also checks that an unknown
 * table fails with SQLSTATE 42P01, and that close releases the class-wide statement and
 * connection. Both tables are built once per class before any test.
 */
package knn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import host.Trips;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class KNNTest {
	static final String TABLE = "knn_test_trips";
	/** Trips with its first row run backward, toward smaller x and y. */
	static final String BACK = "knn_test_back";
	static final String BACK_ROW = "MPOINT ((2 2) 100, (1 1) 200, (0 0) 300)";

	@BeforeClass
	public static void createTable() throws SQLException {
		Trips.create(TABLE);
		Trips.create(BACK);
		// Trips.create numbers rows from 1, so id 1 is the first row, which is replaced here by
		// BACK_ROW.
		try (Connection c = DriverManager.getConnection("jdbc:default:connection"); PreparedStatement s = c.prepareStatement("UPDATE " + BACK + " SET mpoint = ? WHERE id = 1")) {
			s.setString(1, BACK_ROW);
			s.executeUpdate();
		}
	}

	/** Nearest first, at most k, whole; the far row and the one 4700 ms past the window left out. */
	@Test
	public void knnPointGivesNearestWholeTrajectories() throws Exception {
		assertEquals(List.of(Trips.ROWS[0], Trips.ROWS[1]), Trips.samples(KNN.KNNPoint(TABLE, "POINT (0 0)", 5, 100, 300)));
		assertEquals(List.of(Trips.ROWS[0]), Trips.samples(KNN.KNNPoint(TABLE, "POINT (0 0)", 1, 100, 300)));
		// The reversed first row is still expected first and whole, in the same order as the
		// forward table.
		assertEquals(List.of(BACK_ROW, Trips.ROWS[1]), Trips.samples(KNN.KNNPoint(BACK, "POINT (0 0)", 5, 100, 300)));
	}

	@Test
	public void knnTrajectoryGivesNearestTrajectories() throws Exception {
		assertEquals(List.of(Trips.ROWS[0], Trips.ROWS[1]), Trips.samples(KNN.KNNTrajectory(TABLE, "MPOINT ((0 0) 100, (2 2) 300)", 5, 0, 0)));
		// Both the query and the first stored row move toward smaller x and y, and the reversed
		// row must still come back first.
		assertEquals(List.of(BACK_ROW, Trips.ROWS[1]), Trips.samples(KNN.KNNTrajectory(BACK, "MPOINT ((2 2) 100, (0 0) 300)", 5, 0, 0)));
	}

	@Test
	public void unknownTableFailsWithUndefinedTable() {
		SQLException e = assertThrows(SQLException.class, () -> KNN.KNNPoint("no_such_trips", "POINT (0 0)", 5, 100, 300));
		// 42P01 is PostgreSQL's SQLSTATE for an undefined table. Checking it avoids depending on
		// the message's wording.
		assertEquals("42P01", e.getSQLState());
	}

	@Test
	public void closeReleasesTheLastQuery() throws Exception {
		KNN.KNNTrajectory(TABLE, "MPOINT ((0 0) 100, (2 2) 300)", 5, 0, 0);
		// close runs on a fresh instance but must close the static stmt and conn that the previous
		// query opened.
		new KNN().close();
		assertTrue(KNN.stmt.isClosed());
		assertTrue(KNN.conn.isClosed());
	}
}
