/*
 * Uses the spherical law of cosines: degrees become radians for the trig calls, and the angle
 * comes back in degrees before scaling.
 */
package com.example.util;

/**
 * Great-circle distance between two points given in degrees: unit 'K' kilometres, anything else
 * statute miles.
 */
public class Distance_Calculator {

	public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double theta = lon1 - lon2;
		double cos = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		// rounding can push the cosine of equal points just past 1, and acos would give NaN
		double dist = rad2deg(Math.acos(Math.min(1, Math.max(-1, cos)))) * 60 * 1.1515;
		if (unit == 'K') {
			dist = dist * 1.609344;
		}
		return dist;
	}

	private static double deg2rad(double deg) {
		return deg * Math.PI / 180.0;
	}

	private static double rad2deg(double rad) {
		return rad * 180.0 / Math.PI;
	}
}
