/*
 * Checks KNN's point and trajectory queries against trips tables that Trips.create builds once per
 * class. One of those tables has a quoted name containing a space. The tests also check how table
 * names are resolved, the server error for an unknown table, and that close releases the
 * class-wide statement and connection. A final test captures what aa.main prints to standard
 * output. Results are compared as MPOINT text in the order returned.
 */
package knn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import host.Trips;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class KNNTest {
	static final String TABLE = "knn_test_trips";

	@BeforeClass
	public static void createTables() throws SQLException {
		Trips.create(TABLE);
		// The quotes keep the space and lower case, which gives the table that the
		// schema-qualified name in tableNamesAreQuotedAndUnknownOnesFail must reach.
		Trips.create("\"my trips\"");
	}

	/** Nearest first, at most k, far and out-of-window rows left out, each sliced to the window. */
	@Test
	public void knnPointGivesNearestSlicedToTheWindow() throws Exception {
		assertEquals(List.of(Trips.ROWS[0], Trips.ROWS[1]), Trips.samples(KNN.KNNPoint(TABLE, "POINT (0 0)", 5, 100, 300)));
		assertEquals(List.of(Trips.ROWS[0]), Trips.samples(KNN.KNNPoint(TABLE, "POINT (0 0)", 1, 100, 300)));
		// In [150, 250], row 0 keeps only its sample at 200, and so does row 1.
		assertEquals(List.of("MPOINT ((1 1) 200)", "MPOINT ((11 11) 200)"), Trips.samples(KNN.KNNPoint(TABLE, "POINT (0 0)", 5, 150, 250)));
	}

	/** The query may move toward smaller x and y. */
	@Test
	public void knnTrajectoryGivesNearestWholeTrajectories() throws Exception {
		// The window 0 to 0 contains no sample, yet rows 0 and 1 are returned whole.
		assertEquals(List.of(Trips.ROWS[0], Trips.ROWS[1]), Trips.samples(KNN.KNNTrajectory(TABLE, "MPOINT ((0 0) 100, (2 2) 300)", 5, 0, 0)));
		assertEquals(List.of(Trips.ROWS[0], Trips.ROWS[1]), Trips.samples(KNN.KNNTrajectory(TABLE, "MPOINT ((2 2) 100, (0 0) 300)", 5, 0, 0)));
	}

	@Test
	public void tableNamesAreQuotedAndUnknownOnesFail() throws Exception {
		// The name is given unquoted as "public.my trips", and the test expects it to resolve to
		// the table created with the quoted name.
		assertEquals(List.of(Trips.ROWS[0], Trips.ROWS[1]), Trips.samples(KNN.KNNPoint("public.my trips", "POINT (0 0)", 5, 100, 300)));
		SQLException e = assertThrows(SQLException.class, () -> KNN.KNNPoint("public.no such trips", "POINT (0 0)", 5, 100, 300));
		assertTrue(e.getMessage(), e.getMessage().contains("relation \"public.no such trips\" does not exist"));
	}

	@Test
	public void closeReleasesTheLastQuery() throws Exception {
		KNN.KNNTrajectory(TABLE, "MPOINT ((0 0) 100, (2 2) 300)", 5, 0, 0);
		// close runs on a new instance, yet it must close the static stmt and conn that the
		// previous query left.
		new KNN().close();
		assertTrue(KNN.stmt.isClosed());
		assertTrue(KNN.conn.isClosed());
	}

	/** Of aa's three boxes, at time 0, only o2's lies in its search box. */
	@Test
	public void aaPrintsTheTrajectoryInItsSearchBox() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped so that aa's println output can be captured. The finally restores
		// it even if main throws, so later tests still print normally.
		System.setOut(new PrintStream(printed));
		try {
			aa.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The expected text is exactly one line, ended by the platform line separator as println
		// writes it.
		assertEquals("MPOINT ((4 4) 1503828254000, (4 4) 1503828255000, (4 4) 1503828256000, (4 4) 1503828257000)" + System.lineSeparator(), printed.toString());
	}
}
