/*
 * Checks the k-nearest-neighbour queries against a four-row trips table that Trips.create builds
 * once per class. Both point queries go through one shared assertion by way of PointQuery, so KNN
 * and knncopy must return identical answers. The trajectory query, the unknown-table error and the
 * release of the class-wide statement and connection are checked separately. Results are compared
 * as MPOINT text in the order returned, so a change in ordering fails the test as surely as a
 * wrong row.
 */
package knn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.awarematics.postmedia.types.mediamodel.MPoint;
import com.github.davidmoten.rtreemulti.Entry;
import com.github.davidmoten.rtreemulti.geometry.Rectangle;

import host.Trips;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class KNNTest {
	static final String TABLE = "knn_test_trips";

	/** KNNPoint's signature, which KNN and knncopy share. */
	interface PointQuery {
		Iterator<Entry<MPoint, Rectangle>> run(String table, String point, int k, long timestart, long timeend) throws Exception;
	}

	@BeforeClass
	public static void createTable() throws SQLException {
		// Drops and recreates the table, then inserts the four Trips rows with ids 1 to 4, so
		// every test starts from the same data.
		Trips.create(TABLE);
	}

	/** Nearest first, at most k, far and out-of-window rows left out, each sliced to the window. */
	static void assertNearestToPoint(PointQuery knnPoint) throws Exception {
		// Row 3 has samples only at 5000 and 6000, outside [100, 300]. So only two rows come back
		// even though k is 5.
		assertEquals(List.of(Trips.ROWS[0], Trips.ROWS[1]), Trips.samples(knnPoint.run(TABLE, "POINT (0 0)", 5, 100, 300)));
		assertEquals(List.of(Trips.ROWS[0]), Trips.samples(knnPoint.run(TABLE, "POINT (0 0)", 1, 100, 300)));
		// With the window [150, 250], row 0 keeps only its sample at 200 out of 100, 200 and 300,
		// and row 1 keeps only its sample at 200.
		assertEquals(List.of("MPOINT ((1 1) 200)", "MPOINT ((11 11) 200)"), Trips.samples(knnPoint.run(TABLE, "POINT (0 0)", 5, 150, 250)));
	}

	@Test
	public void knnPoint() throws Exception {
		assertNearestToPoint(KNN::KNNPoint);
	}

	@Test
	public void knncopyPoint() throws Exception {
		assertNearestToPoint(knncopy::KNNPoint);
	}

	/** KNN.KNNTrajectory runs through knncopy.KNNTrajectory; the query may move toward smaller x and y. */
	@Test
	public void knnTrajectoryGivesNearestWholeTrajectories() throws Exception {
		// The window 0 to 0 holds no sample of any row, yet rows 0 and 1 come back unsliced.
		assertEquals(List.of(Trips.ROWS[0], Trips.ROWS[1]), Trips.samples(KNN.KNNTrajectory(TABLE, "MPOINT ((0 0) 100, (2 2) 300)", 5, 0, 0)));
		assertEquals(List.of(Trips.ROWS[0], Trips.ROWS[1]), Trips.samples(KNN.KNNTrajectory(TABLE, "MPOINT ((2 2) 100, (0 0) 300)", 5, 0, 0)));
	}

	@Test
	public void unknownTableFailsWithTheServersError() {
		for (PointQuery knnPoint : List.<PointQuery>of(KNN::KNNPoint, knncopy::KNNPoint)) {
			SQLException e = assertThrows(SQLException.class, () -> knnPoint.run("no_such_trips", "POINT (0 0)", 5, 100, 300));
			// The message is also the failure text, so a mismatch shows the server's actual
			// wording.
			assertTrue(e.getMessage(), e.getMessage().contains("relation \"no_such_trips\" does not exist"));
		}
	}

	@Test
	public void closeReleasesTheLastQuery() throws Exception {
		knncopy.KNNTrajectory(TABLE, "MPOINT ((0 0) 100, (2 2) 300)", 5, 0, 0);
		// close runs on a fresh instance, yet the checks read the class-wide stmt and conn. So
		// close must act on whatever the previous query left open.
		new knncopy().close();
		assertTrue(knncopy.stmt.isClosed());
		assertTrue(knncopy.conn.isClosed());
	}
}
