/*
 * Small standalone demo that parses three moving points, indexes them in an R-tree with hand-built
 * boxes, runs one box search and prints each hit as text.
 */
package knn;

import com.awarematics.postmedia.io.MWKTReader;
import com.awarematics.postmedia.mgeom.MGeometryFactory;
import com.awarematics.postmedia.types.mediamodel.MPoint;
import com.github.davidmoten.rtreemulti.Entry;
import com.github.davidmoten.rtreemulti.RTree;
import com.github.davidmoten.rtreemulti.geometry.Rectangle;

import java.text.ParseException;
import java.util.Iterator;

public class aa {
	static MGeometryFactory mgeometryFactory = new MGeometryFactory();
	static MWKTReader reader = new MWKTReader(mgeometryFactory);
	public static void main(String[] args) throws ParseException, org.locationtech.jts.io.ParseException {

		MPoint o1 = (MPoint) reader.read("MPOINT ((1.6 1.3) 1503828254000, (1.8 2.2) 1503828255000), (3.0 4.0) 1503828256000)");
		MPoint o2 = (MPoint) reader.read("MPOINT ((4.0 4.0) 1503828254000, MPOINT ((4.0 4.0) 1503828255000, MPOINT ((4.0 4.0) 1503828256000, MPOINT ((4.0 4.0) 1503828257000");
		MPoint o3 = (MPoint) reader.read("MPOINT ((1.0 1.0) 1503828254000, (4.0 3.0) 1503828255000), (1.0 2.0) 1503828256000)");

		// maxChildren(5) caps entries per tree node, so these three entries fit in one leaf.
		RTree<MPoint, Rectangle> tree = RTree.dimensions(3).maxChildren(5).create();
		
		// o1's box runs from its first to its last coordinate with time fixed at 0; the other two
		// get single-point boxes at (12 25) and (97 125).
		tree = tree.add(o1, Rectangle.create(o1.getCoords()[0].x,o1.getCoords()[0].y,0,
				o1.getCoords()[o1.getCoords().length-1].x,
				o1.getCoords()[o1.getCoords().length-1].y,
				0))
		.add(o2, Rectangle.create(12,25, 0,12,25, 0))
		.add(o3, Rectangle.create(97,125,0,97,125, 0));
		// Returns only the entries whose boxes intersect this one, which spans x 8–30, y 15–35 and
		// times from 0 to the given millisecond end.
		Iterable<Entry<MPoint, Rectangle>> entries = tree.search(Rectangle.create(8, 15, 0, 30,35, 1201926725000L));
		Iterator<Entry<MPoint, Rectangle>> iterator = entries.iterator();
		while(iterator.hasNext()){
			Entry<MPoint, Rectangle> entry = iterator.next();
			// With these boxes, only o2's box at (12 25) lies within x 8–30 and y 15–35, so one
			// line is printed.
			System.out.println(entry.value().toGeoString());
		}
	}
}
