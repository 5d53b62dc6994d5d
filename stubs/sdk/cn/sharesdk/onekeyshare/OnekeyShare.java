package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the share SDK's one-key share sheet (cn.sharesdk.onekeyshare.OnekeyShare), which is
 * not available here: it hands the text to Android's own share chooser.
 */
public class OnekeyShare {

	private String text;

	public void setText(String text) {
		this.text = text;
	}

	// Called with the application context, so the chooser needs a new task.
	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(send, "分享到");
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
