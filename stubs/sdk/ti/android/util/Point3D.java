// Stand-in for the TI BLE sample's ti.android.util.Point3D (vendor sample code, not available here):
// a plain holder of three coordinates.
package ti.android.util;

public class Point3D {
	public double x, y, z;

	public Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
