/*
 * Draws 27 evenly spaced letters down the view and maps each touch's y position to one of them,
 * reporting it to the single listener.
 */
package com.example.manage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical "#", A-Z bar beside the contact list. Touching or sliding over a letter reports it
 * through indexChange; lifting the finger reports it through indexSelected.
 */
public class IndexBar extends View {

	private static final String INDEX = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public interface OnIndexSelectedListener {
		void indexChange(char index);

		void indexSelected(char index);
	}

	private OnIndexSelectedListener listener;
	private Paint paint = new Paint();

	public IndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnIndexSelectedListener(OnIndexSelectedListener l) {
		listener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets an equal slot. For example, a height of 540 gives h = 20, a text size
		// of 16 and baselines at 20(i+1) - 4.
		float h = (float) getHeight() / INDEX.length();
		paint.setTextSize(h * 0.8f);
		for (int i = 0; i < INDEX.length(); i++) {
			canvas.drawText(String.valueOf(INDEX.charAt(i)), getWidth() / 2f, h * (i + 1) - h * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The letter under the finger, kept inside the bar when the finger slides past its ends.
		int i = (int) (event.getY() * INDEX.length() / Math.max(getHeight(), 1));
		char index = INDEX.charAt(Math.max(0, Math.min(INDEX.length() - 1, i)));
		if (listener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				listener.indexChange(index);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				listener.indexSelected(index);
				break;
			}
		}
		// Returning true on every event keeps the MOVE and UP events of the gesture coming to this
		// view.
		return true;
	}
}
