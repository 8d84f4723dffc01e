package knn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import host.Trips;

import java.sql.SQLException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class KNNTest {
	static final String TABLE = "knn_test_trips";

	@BeforeClass
	public static void createTable() throws SQLException {
		Trips.create(TABLE);
	}

	/** Nearest first, at most k, whole; the far row and the one 4700 ms past the window left out. */
	@Test
	public void knnPointGivesNearestWholeTrajectories() throws Exception {
		assertEquals(List.of(Trips.ROWS[0], Trips.ROWS[1]), Trips.samples(KNN.KNNPoint(TABLE, "POINT (0 0)", 5, 100, 300)));
		assertEquals(List.of(Trips.ROWS[0]), Trips.samples(KNN.KNNPoint(TABLE, "POINT (0 0)", 1, 100, 300)));
	}

	@Test
	public void knnTrajectoryGivesNearestTrajectories() throws Exception {
		assertEquals(List.of(Trips.ROWS[0], Trips.ROWS[1]), Trips.samples(KNN.KNNTrajectory(TABLE, "MPOINT ((0 0) 100, (2 2) 300)", 5, 0, 0)));
	}

	@Test
	public void unknownTableFailsWithUndefinedTable() {
		SQLException e = assertThrows(SQLException.class, () -> KNN.KNNPoint("no_such_trips", "POINT (0 0)", 5, 100, 300));
		assertEquals("42P01", e.getSQLState());
	}

	@Test
	public void closeReleasesTheLastQuery() throws Exception {
		KNN.KNNTrajectory(TABLE, "MPOINT ((0 0) 100, (2 2) 300)", 5, 0, 0);
		new KNN().close();
		assertTrue(KNN.stmt.isClosed());
		assertTrue(KNN.conn.isClosed());
	}
}
