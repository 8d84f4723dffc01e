/*
 * Answers k-nearest-neighbour queries over moving points stored in a PostgreSQL table, as SQL
 * functions run inside the database through PL/Java. KNNPoint reads each row's WKT trajectory and
 * cuts it to the requested time window. It indexes the cut part in an in-memory three-dimensional
 * R-tree keyed by x, y and time, then asks the tree for the entries nearest a query point held
 * over that window. The trajectory variant hands the whole call to knncopy.
 */
package knn;

import com.awarematics.postmedia.io.MWKTReader;
import com.awarematics.postmedia.mgeom.MGeometryFactory;
import com.awarematics.postmedia.types.mediamodel.MPoint;
import com.github.davidmoten.rtreemulti.Entry;
import com.github.davidmoten.rtreemulti.RTree;
import com.github.davidmoten.rtreemulti.geometry.Rectangle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Iterator;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;
import org.postgresql.pljava.annotation.Function;

public class KNN{
    static MGeometryFactory mgeometryFactory = new MGeometryFactory();
    static GeometryFactory geometryFactory = new GeometryFactory();
    /**
     * Shared readers: reader parses moving-point WKT into MPoint, and reader2 parses the plain WKT
     * point given as the query.
     */
    static MWKTReader reader = new MWKTReader(mgeometryFactory);
    static WKTReader reader2 = new WKTReader(geometryFactory);


    @Function(name = "knn_point")
    public static Iterator<Entry<MPoint, Rectangle>> KNNPoint(String column_name, String mpoing, int k, long timestart, long timeend)throws SQLException, ParseException, org.locationtech.jts.io.ParseException {
        // The PL/Java default connection runs queries inside the calling session rather than
        // opening a new one.
        Connection conn = DriverManager.getConnection("jdbc:default:connection");
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName(conn, column_name))) {

            RTree<MPoint, Rectangle> rtree = RTree.dimensions(3).create();
            while (rs.next()) {
                String wkt = rs.getString("mpoint");
                MPoint mp = (MPoint) reader.read(wkt);
                // A row with no part inside [timestart, timeend] slices to null and is left out of
                // the index.
                if(mp.slice(timestart, timeend) != null){
                    mp = (MPoint) mp.slice(timestart, timeend);
                Geometry geometry = mp.spatial();
                // The box spans the sliced path's spatial envelope and its first to last
                // timestamp, e.g. x 1..3, y 2..5, times 100..200 give mins {1,2,100} and maxs
                // {3,5,200}.
                double[] mins = {geometry.getEnvelopeInternal().getMinX(), geometry.getEnvelopeInternal().getMinY(), mp.getTimes()[0]};
                double[] maxs = {geometry.getEnvelopeInternal().getMaxX(), geometry.getEnvelopeInternal().getMaxY(), mp.getTimes()[mp.getTimes().length-1]};
                Rectangle r = Rectangle.create(mins, maxs);
                // RTree is immutable and add returns a new tree, so without reassigning the entry
                // would be dropped.
                rtree = rtree.add(mp, r);}
            }
            Point p = (Point) reader2.read(mpoing);
            // A degenerate box fixed at the query point in x and y, stretched along the time axis
            // from timestart to timeend; the six values are the three minimums followed by the
            // three maximums.
            Rectangle rectangle = Rectangle.create(
                    new double[]{p.getCoordinate().x, p.getCoordinate().y, timestart,
                            p.getCoordinate().x, p.getCoordinate().y, timeend});
            // Yields at most k entries within distance 50 of the query box; distance is taken over
            // all three axes, so time gaps count alongside x and y.
            Iterable<Entry<MPoint, Rectangle>> results = rtree.nearest(rectangle, 50, k);
            // The iterator walks the in-memory tree, so it stays usable after the statement and
            // result set are closed.
            return results.iterator();
        }
    }

    /**
     * Casting the text to regclass makes PostgreSQL look up an existing relation and raise an SQL
     * error when none exists; the cast back to text gives that relation's name.
     */
    private static String tableName(Connection conn, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT ?::regclass::text")) {
            ps.setString(1, name);
            try (ResultSet r = ps.executeQuery()) {
                r.next();
                return r.getString(1);
            }
        }
    }

    @Function(name = "knn_trajectory")
    public static Iterator<Entry<MPoint, Rectangle>> KNNTrajectory(String column_name, String mpoing, int k, long timestart, long timeend)throws SQLException, ParseException, org.locationtech.jts.io.ParseException {
        return knncopy.KNNTrajectory(column_name, mpoing, k, timestart, timeend);
    }
}
