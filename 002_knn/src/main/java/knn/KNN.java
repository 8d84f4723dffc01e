/*
 * Answers k-nearest-neighbour queries over moving points stored in a table. Each query method
 * reads every row through the PL/Java default connection and parses column 2 as a moving point. It
 * indexes each point in a three-dimensional R-tree keyed by its x, y and time bounds, then asks
 * the tree for up to k entries near a query box. The static connection, statement and result set
 * are reassigned by each query call and released by close.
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

public class KNN implements ResultSetProvider{
	static Connection conn;
	static PreparedStatement stmt;
	static ResultSet rs;
	static final String m_url = "jdbc:default:connection";
	static MGeometryFactory mgeometryFactory = new MGeometryFactory();
	static GeometryFactory geometryFactory = new GeometryFactory();
	static MWKTReader reader = new MWKTReader(mgeometryFactory);
	static WKTReader reader2 = new WKTReader(geometryFactory);
	
	/**
	 * Fills no rows, because returning false at once ends the result set.
	 */
	public boolean assignRowValues(ResultSet receiver, int currentRow) throws SQLException {
		return false;
		
	}

	/**
	 * Closes the statement and connection left by the latest query call; before any such call both
	 * fields are still null and this throws NullPointerException.
	 */
	public void close() throws SQLException {
		stmt.close();
		conn.close();
	}
    /**
     * Finds the k trajectories of the table nearest to a point,
     * each sliced to the given time range.
     *
     * @return entries of the sliced trajectories
     */
	public static Iterator<Entry<MPoint, Rectangle>> KNNPoint(String column_name,String mpoing,int k,
			long timestart, long timeend) throws SQLException, ParseException, org.locationtech.jts.io.ParseException{
		
		reader = new MWKTReader(mgeometryFactory);
		reader2 =  new WKTReader(geometryFactory);
		// The name is quoted part by part before being joined into the SQL, since a table name
		// cannot be bound as a statement parameter.
		String query = "SELECT * FROM " + tableIdentifier(column_name);
		
		// Axes are x, y and time; the tree is immutable, so each add returns a new tree that must
		// be reassigned.
		RTree<MPoint, Rectangle> rtree = RTree.dimensions(3).create();
		// execute the query 
		conn = DriverManager.getConnection(m_url);
		stmt = conn.prepareStatement(query);
		rs = stmt.executeQuery();
		
		while(rs.next()){
			MPoint mp = (MPoint) reader.read(rs.getString(2));
			// Rows whose slice is null are left out of the index.
			if(mp.slice(timestart, timeend)!=null){
				
				mp = (MPoint) mp.slice(timestart, timeend);
				/*
				 * 空间索引
				 */
				Geometry geometry = mp.spatial(); 

				// Box bounds are the spatial envelope for x and y, and the first and last
				// timestamp of the sliced trajectory for time; e.g. points (1 2) at t=10 and (4 0)
				// at t=30 give min {1,0,10} and max {4,2,30}.
				double []min = new double[] {geometry.getEnvelopeInternal().getMinX(),geometry.getEnvelopeInternal().getMinY(),mp.getTimes()[0]};
				double []max = new double[] {geometry.getEnvelopeInternal().getMaxX(),geometry.getEnvelopeInternal().getMaxY(),mp.getTimes()[mp.getTimes().length-1]};
				Rectangle rectangle = Rectangle.create(min, max);
				rtree = rtree.add(mp, rectangle);
			}
		}
		Point p = (Point) reader2.read(mpoing);
		// A degenerate box at the point's position spanning the query time range, e.g. POINT (2 3)
		// with 10..20 gives x 2..2, y 3..3, t 10..20.
		Rectangle rectangle = Rectangle.create(new double[] {p.getCoordinate().x,p.getCoordinate().y,timestart
				,p.getCoordinate().x,p.getCoordinate().y,timeend});
		// At most k entries within distance 50 of the query box are returned.
		Iterable<Entry<MPoint, Rectangle>> iterable = rtree.nearest(
				rectangle, 50, k);
		return iterable.iterator();
	}
	/**
	 * Finds the k trajectories of the table nearest to a given trajectory.
	 *
	 * @return entries of the whole trajectories
	 */
	public static Iterator<Entry<MPoint, Rectangle>> KNNTrajectory(String column_name,String mpoing,int k,
			long timestart, long timeend) throws SQLException, ParseException, org.locationtech.jts.io.ParseException{
		reader = new MWKTReader(mgeometryFactory);
		reader2 =  new WKTReader(geometryFactory);
		String query = "SELECT * FROM " + tableIdentifier(column_name);
		
		RTree<MPoint, Rectangle> rtree = RTree.dimensions(3).create();
		// execute the query 
		conn = DriverManager.getConnection(m_url);
		stmt = conn.prepareStatement(query);
		rs = stmt.executeQuery();
		
		while(rs.next()){
			// Unlike KNNPoint, every row is indexed whole, with no time slicing.
			MPoint mp = (MPoint) reader.read(rs.getString(2));

			/*
			 * 空间索引
			 */
			Geometry geometry = mp.spatial();  

			double []min = new double[] {geometry.getEnvelopeInternal().getMinX(),geometry.getEnvelopeInternal().getMinY(),mp.getTimes()[0]};
			double []max = new double[] {geometry.getEnvelopeInternal().getMaxX(),geometry.getEnvelopeInternal().getMaxY(),mp.getTimes()[mp.getTimes().length-1]};
			Rectangle rectangle = Rectangle.create(min, max);
			rtree = rtree.add(mp, rectangle);
		}
		
		MPoint p = (MPoint) reader.read(mpoing);
		// The query box spans the trajectory's first and last position and time; createOrdered
		// takes the smaller and larger value on each axis, so a trajectory moving toward lower x
		// or y still gives a valid box.
		Rectangle rectangle = Rectangle.createOrdered(new double[] {p.getCoords()[0].x,p.getCoords()[0].y,p.getTimes()[0]}
				, new double[] {p.getCoords()[p.getCoords().length-1].x,p.getCoords()[p.getCoords().length-1].y,p.getTimes()[p.getTimes().length-1]});
		Iterable<Entry<MPoint, Rectangle>> iterable = rtree.nearest(
				rectangle, 50, k);
		return iterable.iterator();
	}

	/**
	 * Keeps each dot-separated part that is a plain identifier or already double-quoted; any other
	 * part is wrapped in double quotes with inner quotes doubled, e.g. public.my table becomes
	 * public."my table" and a"b becomes "a""b".
	 */
	private static String tableIdentifier(String name) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// Limit -1 keeps empty parts, so a..b yields a."".b.
		for (String part : name.split("\\.", -1)) {
			if (!first) {
				sb.append('.');
			}
			first = false;
			if (part.matches("[A-Za-z_][A-Za-z0-9_$]*") || part.matches("\"[^\"]+\"")) {
				sb.append(part);
			} else {
				sb.append('"').append(part.replace("\"", "\"\"")).append('"');
			}
		}
		return sb.toString();
	}
}
