package com.awarematics.postmedia.mgeom;

import com.awarematics.postmedia.types.mediamodel.MPoint;

import org.locationtech.jts.geom.Coordinate;

/**
 * Stand-in for the moving-point library's geometry factory, which no registry here serves: it
 * makes the moving points that MWKTReader reads.
 */
public class MGeometryFactory {
	public MPoint createMPoint(Coordinate[] coords, long[] times) {
		return new MPoint(coords, times);
	}
}
