/*
 * Its single constant owns one mutable Point3D that starts at the origin.
 */
package com.example.firmware;

import ti.android.util.Point3D;

//Global holder of the magnetometer calibration coefficients,
//kept outside any activity so the values survive activity recreation

public enum MagnetometerCalibrationCoefficients {
	INSTANCE;
	Point3D val = new Point3D(0, 0, 0);
}
