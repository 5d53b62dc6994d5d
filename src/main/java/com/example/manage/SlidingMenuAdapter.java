/*
 * Builds the sliding menu rows, with text bound by SimpleAdapter and each row's icon chosen by
 * list position. The drawable order in the switch must therefore match the order of the menu data.
 */
package com.example.manage;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.evvoro.main.R;

import java.util.List;
import java.util.Map;

public class SlidingMenuAdapter extends SimpleAdapter{

	public SlidingMenuAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
    public View getView (int pos, View inView, ViewGroup parent) {
    	View v = super.getView(pos, inView, parent);
    	
		ImageView iv = (ImageView) v.findViewById(R.id.list_image);
		
		Log.i("getView", "Position: " + pos);
		
		// Raw layout values are pixels: a 50 by 50 icon with 10 on the left and right and 7 on the
		// top and bottom. Only positions 0 to 6 apply these values.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int dW = 50;
		int dH = 50;
		lp.width = dW;
		lp.height = dH;
		int le = 10;
		int ri = 10;
		int to = 7;
		int ba = 7;
		lp.setMargins(le, to, ri, ba);
		
		// Visibility is reset first because a recycled view from position 7 can arrive with its
		// icon gone.
		iv.setVisibility(View.VISIBLE);
		switch(pos) {
			case 0:
				lp.width = dW;
				lp.height = dH;
				iv.setBackgroundResource(R.drawable.keys_white);
				iv.setLayoutParams(lp);
				break;
			case 1:
				iv.setBackgroundResource(R.drawable.users_white);
				iv.setLayoutParams(lp);
				break;
			case 2:
				iv.setBackgroundResource(R.drawable.add_white);
				iv.setLayoutParams(lp);
				break;
			case 3:
				iv.setBackgroundResource(R.drawable.keysend_white);
				iv.setLayoutParams(lp);
				break;
			case 4:
				iv.setBackgroundResource(R.drawable.noti_white);
				iv.setLayoutParams(lp);
				break;
			case 5:
				iv.setBackgroundResource(R.drawable.setting_white);
				iv.setLayoutParams(lp);
				break;
			case 6:
				lp.width = dW;
				lp.height = dH;
				iv.setBackgroundResource(R.drawable.help_white);
				iv.setLayoutParams(lp);
				break;
			case 7:
				// Position 7 shows no icon. Positions above 7 match no case and keep whatever
				// background and layout the view already had.
				iv.setVisibility(View.GONE);
				break;
		}
		return v;
    }
}
