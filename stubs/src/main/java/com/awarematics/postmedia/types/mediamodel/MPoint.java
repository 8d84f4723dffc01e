package com.awarematics.postmedia.types.mediamodel;

import java.util.Arrays;
import java.util.StringJoiner;
import java.util.stream.IntStream;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.OrdinateFormat;

/**
 * Stand-in for the moving-point library's MPoint, which no registry here serves: a trajectory of
 * (x y) samples, each at a time t in milliseconds, in the order they were read.
 */
public class MPoint {
	private static final GeometryFactory geometryFactory = new GeometryFactory();
	private final Coordinate[] coords;
	private final long[] times;

	public MPoint(Coordinate[] coords, long[] times) {
		this.coords = coords;
		this.times = times;
	}

	public Coordinate[] getCoords() {
		return coords;
	}

	public long[] getTimes() {
		return times;
	}

	/** The samples' positions as one geometry, whose envelope is their x and y bounds. */
	public Geometry spatial() {
		return geometryFactory.createMultiPointFromCoords(coords);
	}

	/** The samples whose time lies in [from, to], or null when there are none. */
	public MPoint slice(long from, long to) {
		int[] kept = IntStream.range(0, times.length).filter(i -> times[i] >= from && times[i] <= to).toArray();
		if (kept.length == 0) {
			return null;
		}
		return new MPoint(Arrays.stream(kept).mapToObj(i -> coords[i]).toArray(Coordinate[]::new),
				Arrays.stream(kept).mapToLong(i -> times[i]).toArray());
	}

	/** The MPOINT ((x y) t, ...) text, which MWKTReader reads back. */
	public String toGeoString() {
		StringJoiner text = new StringJoiner(", ", "MPOINT (", ")");
		for (int i = 0; i < coords.length; i++) {
			text.add("(" + OrdinateFormat.DEFAULT.format(coords[i].x) + " " + OrdinateFormat.DEFAULT.format(coords[i].y) + ") " + times[i]);
		}
		return text.toString();
	}

	@Override
	public String toString() {
		return toGeoString();
	}
}
