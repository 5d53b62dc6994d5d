// Stand-in for the TI BLE sample's ti.android.util.CustomToast (vendor sample code, not available here):
// a toast shown at the bottom centre.
package ti.android.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CustomToast {

	public static void middleBottom(Context c, String text) {
		Toast toast = Toast.makeText(c, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
		toast.show();
	}
}
