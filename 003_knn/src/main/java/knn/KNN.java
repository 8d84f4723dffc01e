/*
 * Indexes every moving point stored as text in a table's second column in an immutable
 * three-dimensional R-tree over x, y and time, then returns an iterator over the k entries nearest
 * a query box. KNNPoint builds that box from a WKT point and a time window, while KNNTrajectory
 * builds it from a moving point's first and last samples. Both check the table name with
 * resolveTable first and keep their connection and statement in shared static fields, so close()
 * releases whichever call ran last.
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

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;
import org.postgresql.pljava.ResultSetProvider;

public class KNN implements ResultSetProvider {
	static Connection conn;
	static PreparedStatement stmt;
	static ResultSet rs;
	final static String m_url = "jdbc:default:connection";
	static MGeometryFactory mgeometryFactory = new MGeometryFactory();
	static GeometryFactory geometryFactory = new GeometryFactory();
	static MWKTReader reader = new MWKTReader(mgeometryFactory);
	static WKTReader reader2 = new WKTReader(geometryFactory);
	
	@Override
	public boolean assignRowValues(ResultSet receiver, int currentRow) throws SQLException {
		return false;
	}

	@Override
	public void close() throws SQLException {
		stmt.close();
		conn.close();
	}

	//KNN SpatioTemporalPoint
	public static Iterator<Entry<MPoint, Rectangle>> KNNPoint(String column_name, String mpoing, int k,long timestart, long timeend) throws SQLException, ParseException, org.locationtech.jts.io.ParseException{
		reader = new MWKTReader(mgeometryFactory);
		reader2 = new WKTReader(geometryFactory);
		// RTree is immutable, so add returns a new tree and the loop below must reassign it.
		RTree <MPoint, Rectangle> rtree = RTree.dimensions(3).create(); 
		
		conn= DriverManager.getConnection(m_url);
		String query = "SELECT * FROM " + resolveTable(conn, column_name);
	
		stmt = conn.prepareStatement(query);
			
		rs =stmt.executeQuery();
		
		while(rs.next()) {
		MPoint mp = (MPoint)reader.read(rs.getString(2));
		// Only the first and last samples define the box: for (0,0) at time 0 and (5,2) at time 9
		// it is [0,0,0]-[5,2,9], and createOrdered swaps the ends when a coordinate decreases.
		rtree = rtree.add(mp, Rectangle.createOrdered(new double[] {mp.getCoords()[0].x,mp.getCoords()[0].y,mp.getTimes()[0]}, new double[] {mp.getCoords()[mp.getCoords().length-1].x,mp.getCoords()[mp.getCoords().length-1].y,mp.getTimes()[mp.getTimes().length-1]}));
		}
		Point p = (Point) reader2.read(mpoing);
		// A box with no extent in space, stretched along time: point (3,4) with window 10..20
		// gives [3,4,10]-[3,4,20].
		Rectangle rectangle = Rectangle.create(new double[] {p.getCoordinate().x,p.getCoordinate().y,timestart,p.getCoordinate().x,p.getCoordinate().y,timeend});
		// Returns at most k entries whose box lies within distance 50 of the query, with time
		// counted in the same distance as x and y.
		Iterable<Entry<MPoint, Rectangle>> iterable = rtree.nearest(rectangle, 50.0, k);
		return iterable.iterator();
	}
	
	//KNN SpatioTemporalLine
	public static Iterator<Entry<MPoint, Rectangle>> KNNTrajectory(String column_name, String mpoing, int k,long timestart, long timeend) throws SQLException, ParseException, org.locationtech.jts.io.ParseException{
		reader = new MWKTReader(mgeometryFactory);
		reader2 = new WKTReader(geometryFactory);
		RTree <MPoint, Rectangle> rtree = RTree.dimensions(3).create(); 
		
		conn= DriverManager.getConnection(m_url);
		String query = "SELECT * FROM " + resolveTable(conn, column_name);
	
		stmt = conn.prepareStatement(query);
			
		rs =stmt.executeQuery();
		
		while(rs.next()) {
		MPoint mp = (MPoint)reader.read(rs.getString(2));
		rtree = rtree.add(mp, Rectangle.createOrdered(new double[] {mp.getCoords()[0].x,mp.getCoords()[0].y,mp.getTimes()[0]}, new double[] {mp.getCoords()[mp.getCoords().length-1].x,mp.getCoords()[mp.getCoords().length-1].y,mp.getTimes()[mp.getTimes().length-1]}));
		}
		
		MPoint p = (MPoint) reader.read(mpoing);
		Rectangle rectangle = Rectangle.createOrdered(new double[] {p.getCoords()[0].x,p.getCoords()[0].y,p.getTimes()[0]}, new double[] {p.getCoords()[p.getCoords().length-1].x,p.getCoords()[p.getCoords().length-1].y,p.getTimes()[p.getTimes().length-1]});
		Iterable<Entry<MPoint, Rectangle>> iterable = rtree.nearest(rectangle, 50.0, k);
		
		
		return iterable.iterator();
		
	}
	
	private static String resolveTable(Connection c, String name) throws SQLException {
		// to_regclass yields null for an unknown name instead of raising an error; otherwise it
		// returns the relation name as PostgreSQL prints it, and that text is what goes into the
		// SELECT.
		try (PreparedStatement ps = c.prepareStatement("SELECT to_regclass(?)::text")) {
			ps.setString(1, name);
			try (ResultSet r = ps.executeQuery()) {
				if (r.next() && r.getString(1) != null) {
					return r.getString(1);
				}
			}
		}
		// 42P01 is PostgreSQL's undefined_table state.
		throw new SQLException("relation \"" + name + "\" does not exist", "42P01");
	}
	
	
}
