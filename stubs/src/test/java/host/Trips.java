package host;

import com.awarematics.postmedia.types.mediamodel.MPoint;
import com.github.davidmoten.rtreemulti.Entry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Test fixture of the parts' tests: a table (id int, mpoint text) of four trajectories, made
 * through jdbc:default:connection, and the samples of what a query returns.
 */
public final class Trips {
	public static final String[] ROWS = {
			"MPOINT ((0 0) 100, (1 1) 200, (2 2) 300)",
			"MPOINT ((10 10) 100, (11 11) 200)",
			"MPOINT ((500 500) 100, (501 501) 200)",
			"MPOINT ((0 0) 5000, (1 1) 6000)" };

	public static void create(String table) throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:default:connection"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS " + table);
			s.execute("CREATE TABLE " + table + " (id int, mpoint text)");
			try (PreparedStatement insert = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
				for (int i = 0; i < ROWS.length; i++) {
					insert.setInt(1, i + 1);
					insert.setString(2, ROWS[i]);
					insert.executeUpdate();
				}
			}
		}
	}

	/** Each returned trajectory as MPOINT text, in the order returned. */
	public static List<String> samples(Iterator<? extends Entry<MPoint, ?>> rows) {
		List<String> texts = new ArrayList<>();
		rows.forEachRemaining(row -> texts.add(row.value().toGeoString()));
		return texts;
	}
}
