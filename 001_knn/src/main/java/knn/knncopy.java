/*
 * Holds the knn_trajectory logic and a second copy of the point query. Both build a
 * three-dimensional R-tree of x, y and time boxes from a table of WKT moving points and return the
 * nearest k entries. Unlike KNN, it keeps the connection, statement and result set of the latest
 * call in static fields, which close() later releases, so each call overwrites what the previous
 * one opened. It is declared as a PL/Java ResultSetProvider, but its row callback supplies
 * nothing; results leave through the returned iterators.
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
import java.text.ParseException;
import java.util.Iterator;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;
import org.postgresql.pljava.ResultSetProvider;

public class knncopy implements ResultSetProvider {
    static Connection conn;
    static PreparedStatement stmt;
    static ResultSet rs;
    static final String m_url = "jdbc:default:connection";
    static MGeometryFactory mgeometryFactory = new MGeometryFactory();
    static GeometryFactory geometryFactory = new GeometryFactory();
    static MWKTReader reader = new MWKTReader(mgeometryFactory);
    static WKTReader reader2 = new WKTReader(geometryFactory);

    /**
     * Returns false on the first row request, which under the ResultSetProvider contract ends the
     * result with no rows.
     */
    public boolean assignRowValues(ResultSet receiver, int currentRow) throws SQLException {
        return false;
    }

    /**
     * Depends on KNNPoint or KNNTrajectory having run first, since only they set stmt and conn;
     * called before either, stmt is null.
     */
    public void close() throws SQLException {
        stmt.close();
        conn.close();
    }

    /**
     * Resolves the given name to an existing relation via a regclass cast, failing with an SQL
     * error if there is none, and returns its name as text for use in the FROM clause.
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


    public static Iterator<Entry<MPoint, Rectangle>> KNNPoint(String column_name, String mpoing, int k, long timestart, long timeend)throws SQLException, ParseException, org.locationtech.jts.io.ParseException {
        // Each call makes fresh readers, replacing the shared static ones.
        reader = new MWKTReader(mgeometryFactory);
        reader2 = new WKTReader(geometryFactory);

        RTree<MPoint, Rectangle> rtree = RTree.dimensions(3).create();
        conn=DriverManager.getConnection(m_url);
        String selectQuery = "SELECT * FROM " + tableName(conn, column_name);
        stmt=conn.prepareStatement(selectQuery);
        rs =stmt.executeQuery();
        while (rs.next()) {
            // The trajectory is read by position, so the table's second column must hold
            // moving-point WKT.
            MPoint mp = (MPoint) reader.read(rs.getString(2));
            // Rows whose slice is null have nothing inside the window and are skipped.
            if(mp.slice(timestart, timeend) != null){
                mp = (MPoint) mp.slice(timestart, timeend);
                Geometry geometry = mp.spatial();
                double[] mins = {geometry.getEnvelopeInternal().getMinX(), geometry.getEnvelopeInternal().getMinY(), mp.getTimes()[0]};
                double[] maxs = {geometry.getEnvelopeInternal().getMaxX(), geometry.getEnvelopeInternal().getMaxY(), mp.getTimes()[mp.getTimes().length-1]};
                Rectangle r = Rectangle.create(mins, maxs);
                rtree = rtree.add(mp, r);}

        }
        Point p = (Point) reader2.read(mpoing);
        Rectangle rectangle = Rectangle.create(
                new double[]{p.getCoordinate().x, p.getCoordinate().y, timestart,
                        p.getCoordinate().x, p.getCoordinate().y, timeend});
        // At most k entries lying within distance 50 of the query box, measured over x, y and time
        // together.
        Iterable<Entry<MPoint, Rectangle>> results = rtree.nearest(rectangle, 50, k);
        return results.iterator();
    }

    public static Iterator<Entry<MPoint, Rectangle>> KNNTrajectory(String column_name, String mpoing, int k, long timestart, long timeend)throws SQLException, ParseException, org.locationtech.jts.io.ParseException {
        reader = new MWKTReader(mgeometryFactory);
        reader2 = new WKTReader(geometryFactory);

        RTree<MPoint, Rectangle> rtree = RTree.dimensions(3).create();
        conn=DriverManager.getConnection(m_url);
        String selectQuery = "SELECT * FROM " + tableName(conn, column_name);
        stmt=conn.prepareStatement(selectQuery);
        rs =stmt.executeQuery();
        while (rs.next()) {
            // Each row is indexed over its full time span; this method does no time slicing, so
            // timestart and timeend do not shape the boxes.
            MPoint mp = (MPoint) reader.read(rs.getString(2));
            Geometry geometry = mp.spatial();
            double[] mins = {geometry.getEnvelopeInternal().getMinX(), geometry.getEnvelopeInternal().getMinY(), mp.getTimes()[0]};
            double[] maxs = {geometry.getEnvelopeInternal().getMaxX(), geometry.getEnvelopeInternal().getMaxY(), mp.getTimes()[mp.getTimes().length-1]};
            Rectangle r = Rectangle.create(mins, maxs);
            rtree = rtree.add(mp, r);
        }
        // The query is itself a moving point, read with the moving-point reader.
        MPoint p = (MPoint) reader.read(mpoing);
        // createOrdered sorts each axis of the two corners, e.g. first sample (4,1,10) and last
        // (2,3,50) become mins (2,1,10) and maxs (4,3,50).
        Rectangle rectangle = Rectangle.createOrdered(
                new double[]{p.getCoords()[0].x, p.getCoords()[0].y, p.getTimes()[0]},
                new double[]{p.getCoords()[p.getCoords().length-1].x, p.getCoords()[p.getCoords().length-1].y, p.getTimes()[p.getTimes().length-1]});
        // The query box covers only the first and last samples of the query trajectory.
        Iterable<Entry<MPoint, Rectangle>> results = rtree.nearest(rectangle, 50, k);
        return results.iterator();
    }
}
