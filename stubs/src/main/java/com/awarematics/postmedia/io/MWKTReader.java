package com.awarematics.postmedia.io;

import com.awarematics.postmedia.mgeom.MGeometryFactory;
import com.awarematics.postmedia.types.mediamodel.MPoint;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.jts.geom.Coordinate;

/**
 * Stand-in for the moving-point library's reader, which no registry here serves. It reads
 * MPOINT ((x y) t, (x y) t, ...) text, t in milliseconds, taking every (x y) t sample in order,
 * so stray parentheses or repeated MPOINT words between samples are passed over.
 */
public class MWKTReader {
	private static final Pattern SAMPLE = Pattern.compile("\\(\\s*([-+.\\dEe]+)\\s+([-+.\\dEe]+)\\s*\\)\\s*(-?\\d+)");
	private final MGeometryFactory factory;

	public MWKTReader(MGeometryFactory factory) {
		this.factory = factory;
	}

	public MPoint read(String wkt) throws ParseException {
		List<Coordinate> coords = new ArrayList<>();
		List<Long> times = new ArrayList<>();
		for (Matcher m = SAMPLE.matcher(wkt); m.find();) {
			coords.add(new Coordinate(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))));
			times.add(Long.parseLong(m.group(3)));
		}
		if (coords.isEmpty()) {
			throw new ParseException("no MPOINT sample (x y) t in: " + wkt, 0);
		}
		return factory.createMPoint(coords.toArray(new Coordinate[0]), times.stream().mapToLong(Long::longValue).toArray());
	}
}
