package com.calretro.busquerysystemman.maputil;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

// Paths on the map: Google's encoded polyline format, and the simplification of a path
public class PolyUtil {
	// the points of an encoded polyline: each value a zig-zag signed varint of 5-bit chunks (offset 63), the
	// latitude then the longitude of each point in 1e-5 degrees, as a difference from the previous point
	public static List<LatLng> decode(String encodedPath) {
		List<LatLng> points = new ArrayList<LatLng>();
		int index = 0, lat = 0, lng = 0;
		while (index < encodedPath.length()) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int result = 0, shift = 0, chunk;
				do {
					chunk = encodedPath.charAt(index++) - 63;
					result |= (chunk & 0x1f) << shift;
					shift += 5;
				} while (chunk >= 0x20);
				value[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
			}
			lat += value[0];
			lng += value[1];
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return points;
	}

	// the path with the points dropped that lie within the tolerance (metres) of the line through the points kept
	// around them (Douglas-Peucker); the ends are always kept
	public static List<LatLng> simplify(List<LatLng> path, double toleranceMeters) {
		if (path.size() < 3)
			return new ArrayList<LatLng>(path);
		boolean[] keep = new boolean[path.size()];
		keep[0] = keep[path.size() - 1] = true;
		simplify(path, 0, path.size() - 1, toleranceMeters, keep);
		List<LatLng> kept = new ArrayList<LatLng>();
		for (int i = 0; i < path.size(); i++) {
			if (keep[i])
				kept.add(path.get(i));
		}
		return kept;
	}

	private static void simplify(List<LatLng> path, int first, int last, double tolerance, boolean[] keep) {
		int farthest = -1;
		double maxDistance = tolerance;
		for (int i = first + 1; i < last; i++) {
			double distance = distanceToSegment(path.get(i), path.get(first), path.get(last));
			if (distance > maxDistance) {
				maxDistance = distance;
				farthest = i;
			}
		}
		if (farthest < 0)
			return;
		keep[farthest] = true;
		simplify(path, first, farthest, tolerance, keep);
		simplify(path, farthest, last, tolerance, keep);
	}

	// metres from p to the segment a-b, on a plane tangent at p (short distances)
	private static double distanceToSegment(LatLng p, LatLng a, LatLng b) {
		double metresPerDegree = 6371009 * Math.PI / 180;
		double cos = Math.cos(Math.toRadians(p.latitude));
		double ax = (a.longitude - p.longitude) * cos * metresPerDegree, ay = (a.latitude - p.latitude) * metresPerDegree;
		double bx = (b.longitude - p.longitude) * cos * metresPerDegree, by = (b.latitude - p.latitude) * metresPerDegree;
		double dx = bx - ax, dy = by - ay;
		double length2 = dx * dx + dy * dy;
		double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length2));
		return Math.hypot(ax + t * dx, ay + t * dy);
	}
}
