/*
 * Collects up to five photos for an install query, from the gallery or the camera, and submits
 * them with an address through InstallQueryTask. Each photo goes from onActivityResult to
 * imageFromGallery or imageFromCamera, which decode and rotate it and pass it to updateImageView.
 * That method stores a 1000-sized copy in the next bitmap slot and shows a 200-sized copy, with
 * IMAGE_NUM as the shared slot counter. The upload listener, set on every resume, JPEG-compresses
 * and Base64-encodes the filled slots once at least three exist. The "mypref" shared preferences
 * link the lifecycle methods: onPause marks the screen invisible, onResume may then send the user
 * to PinEntryView, and the stored install_query state decides which parts of the form stay
 * visible.
 */
package com.example.install;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.security.PinEntryView;
import com.example.tasks.InstallQueryTask;
import com.evvoro.main.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressLint("NewApi")
public class PhotoFilterActivity extends Activity {

	/**
	 * Request codes that onActivityResult uses to route a result to imageFromGallery or
	 * imageFromCamera.
	 */
	private static final int IMAGE_PICK = 1;
	private static final int IMAGE_CAPTURE = 2;

	// Intent extras
	public final static String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public final static String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public final static String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public final static String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";
	/**
	 * Carries activity_from to PinEntryView from onResume, because EXTRAS_ACTIVITY_FROM is reused
	 * there for this screen's own name.
	 */
	public final static String EXTRAS_ORIGINAL = "FROM_ORIGINAL";	

	// Intent variables
	private String activity_from;
	private String mDeviceName;
	private String mDeviceId;
	private String fragment_name;

	// Boolean
	private boolean alive_flag;
	// True from starting this screen's own gallery or camera request until the resume after it
	private boolean picking_flag;

	// Views and images
	private ImageView imageView, imageView2, imageView3, imageView4, imageView5;
	private Button buttonImage, buttonNewPic, bt_upload_photo;
	/**
	 * image holds the latest preview bitmap; bitmap1 to bitmap5 hold the larger copies that the
	 * upload listener encodes, filled in order.
	 */
	private Bitmap image, bitmap1, bitmap2, bitmap3, bitmap4, bitmap5;
	private EditText et_address;

	/**
	 * Count of photos accepted so far and index of the next slot in updateImageView; the upload
	 * listener reads it to decide how many slots to encode.
	 */
	private int IMAGE_NUM = 0;

	@Override
	protected void onDestroy() {

		// Dismiss the progress dialog if one exists so it does not outlive the activity window.
		if (pd != null) {
			pd.dismiss();
		}

		super.onDestroy();
	}

	// ProgressDialog
	ProgressDialog pd;

	// TextView
	private TextView tv_query_submitted;

	// table install photo 2
	private TableLayout table_install_photo;
	private LinearLayout ll_contact, ll_query_submit, ll_bt_photo;

	// onBackPressed()
	public void onBackPressed(View view) {

		// Resolve the calling activity, DeviceManageActivity by default
		Intent intent = null;
		// fClass stays null if the class name cannot be loaded; the exception is only printed.
		Class fClass = null;

		if (activity_from != null) {

			try {
				fClass = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// The field itself is overwritten, so later PIN extras built in onResume carry this
			// default too.
			activity_from = "com.example.manage.DeviceManageActivity";
			try {
				fClass = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Start the calling activity
		intent = new Intent(this, fClass);
		intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
		// Device extras are forwarded only when a device name arrived; the id goes along with it
		// even if it is null.
		if (mDeviceName != null) {
			intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
			intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		}
		startActivity(intent);
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_install);

		// Hide ActionBar
		final ActionBar actionBar = getActionBar();
		actionBar.hide();

		// Boolean
		alive_flag = true;

		// Get intent
		final Intent intent = getIntent();

		// Any of these extras may be null when the caller did not set them.
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
		fragment_name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);

		// ImageView
		imageView = (ImageView) findViewById(R.id.iv_upload_photo);
		imageView2 = (ImageView) findViewById(R.id.iv_upload_photo2);
		imageView3 = (ImageView) findViewById(R.id.iv_upload_photo3);
		imageView4 = (ImageView) findViewById(R.id.iv_upload_photo4);
		imageView5 = (ImageView) findViewById(R.id.iv_upload_photo5);
		buttonNewPic = (Button) findViewById(R.id.button_camera);
		buttonImage = (Button) findViewById(R.id.button_from_phone);

		bt_upload_photo = (Button) findViewById(R.id.bt_upload_photo);

		// TextView
		tv_query_submitted = (TextView) findViewById(R.id.tv_query_submitted);

		// EditText
		et_address = (EditText) findViewById(R.id.et_address);

		// table
		table_install_photo = (TableLayout) findViewById(R.id.table_install_photo);

		// LinearLayout
		ll_contact = (LinearLayout) findViewById(R.id.ll_contact);
		ll_query_submit = (LinearLayout) findViewById(R.id.ll_query_submit);
		ll_bt_photo = (LinearLayout) findViewById(R.id.ll_bt_photo);

		// Both listeners set picking_flag before leaving, so the return from the picker or camera
		// does not open the PIN screen in onResume.
		buttonImage.setOnClickListener(new ImagePickListener());
		buttonNewPic.setOnClickListener(new TakePictureListener());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled or failed pick or capture is ignored, leaving IMAGE_NUM and the slots
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case IMAGE_PICK:
				imageFromGallery(resultCode, data);
				break;
			case IMAGE_CAPTURE:
				imageFromCamera(resultCode, data);
			}
		}
	}

	/*
	 * Update UI based on the images
	 */
	private void updateImageView(Bitmap newImage) {

		// A photo that could not be read adds nothing.
		if (newImage == null) {
			// Returning before IMAGE_NUM++ keeps the counter equal to the number of accepted
			// photos.
			return;
		}

		Log.i("PhotoFilterActivity", "bitmap width: " + newImage.getWidth()
				+ ", height: " + newImage.getHeight());

		// Two copies come from the same source: the one built with 1000, 1000, 90 is kept for
		// upload and the one built with 200, 200, 90 is shown in the ImageView.
		BitmapProcessor bitmapProcessor_real = new BitmapProcessor(newImage,
				1000, 1000, 90);

		BitmapProcessor bitmapProcessor = new BitmapProcessor(newImage, 200,
				200, 90);

		image = bitmapProcessor.getBitmap();

		// IMAGE_NUM selects the slot; for example the third accepted photo has IMAGE_NUM 2 and
		// goes to bitmap3 and imageView3.
		switch (IMAGE_NUM) {
		case 0:
			bitmap1 = bitmapProcessor_real.getBitmap();
			imageView.setImageBitmap(image);
			break;
		case 1:
			bitmap2 = bitmapProcessor_real.getBitmap();
			imageView2.setImageBitmap(image);
			break;
		case 2:
			bitmap3 = bitmapProcessor_real.getBitmap();
			imageView3.setImageBitmap(image);
			break;
		case 3:
			bitmap4 = bitmapProcessor_real.getBitmap();
			imageView4.setImageBitmap(image);
			break;
		case 4:
			bitmap5 = bitmapProcessor_real.getBitmap();
			imageView5.setImageBitmap(image);
			break;
		// From the sixth photo on nothing is stored, and the toast says at most five photos are
		// allowed.
		default:
			Toast.makeText(getApplicationContext(), "最多5张照片",
					Toast.LENGTH_SHORT).show();
			break;
		}
		
		// Incremented in every branch, the default one included, so IMAGE_NUM can go past 5; any
		// value of 5 or more means every slot is full.
		IMAGE_NUM++;

	}

	// Pause
	protected void onPause() {

		super.onPause();

		// Writing visibility as false on every pause lets onResume tell that the screen was left;
		// commit() writes synchronously.
		SharedPreferences sharedPref = getSharedPreferences("mypref",
				MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("visibility", "false");
		editor.commit();
		// This is the only assignment that makes alive_flag false, which arms the PIN check in
		// onResume.
		alive_flag = false;

		Log.i("Test visibility", "Invisible");
	}

	protected void onResume() {

		super.onResume();

		SharedPreferences sharedPref = getSharedPreferences("mypref",
				MODE_PRIVATE);

		String visibility = sharedPref.getString("visibility", "");

		// alive_flag is still true on the first resume after onCreate(). The PIN screen therefore
		// appears only when this instance was paused, not for its own gallery or camera request,
		// and a passcode is stored. The extras let PinEntryView come back to this screen with the
		// same state.
		if (!alive_flag && visibility.equals("false") && !picking_flag) {
			// An empty passcode means no PIN is set, and the screen stays open.
			String passcode = sharedPref.getString("passcode", "");
			if (!passcode.equals("")) {
				Intent pinEntryIntent = new Intent(this, PinEntryView.class);

				pinEntryIntent.putExtra(EXTRAS_ACTIVITY_FROM,
						getLocalClassName());
				pinEntryIntent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
				pinEntryIntent.putExtra(EXTRAS_ORIGINAL, activity_from);
				pinEntryIntent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
				pinEntryIntent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
				pinEntryIntent.putExtra("SECURITY_ACTION", "entry");
				startActivity(pinEntryIntent);
				// This instance ends here, so its picked photos and IMAGE_NUM are not kept.
				finish();
			}
		}
		// Reset after the check so only the single resume following a pick or capture skips the
		// PIN screen.
		picking_flag = false;

		bt_upload_photo.setOnClickListener(new View.OnClickListener() {
			// username and password are read when the listener is created on this resume, not at
			// click time.
			String username = sharedPref.getString("username", "");
			String password = sharedPref.getString("password", "");

			@Override
			public void onClick(View v) {

				String query_address = et_address.getText().toString();

				// The address is checked first, then the photo count; either failure only shows a
				// toast.
				if (query_address.equals("")) {
					Toast.makeText(getApplicationContext(), "请填写您的地址",
							Toast.LENGTH_SHORT).show();
				} else if (IMAGE_NUM < 3) {
					Toast.makeText(getApplicationContext(), "请上传至少3张照片",
							Toast.LENGTH_SHORT).show();
				} else {
					// Slots that are not filled are sent as empty strings.
					String image_data1 = "";
					String image_data2 = "";
					String image_data3 = "";

					String image_data4 = "";
					String image_data5 = "";

					// Image 1
					ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
					// Each slot is JPEG-compressed at quality 50 and Base64-encoded with DEFAULT
					// flags, which break the text into lines.
					bitmap1.compress(Bitmap.CompressFormat.JPEG, 50, baos1);
					byte[] imageBytes1 = baos1.toByteArray();
					image_data1 = Base64.encodeToString(imageBytes1,
							Base64.DEFAULT);

					// Image 2
					ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
					bitmap2.compress(Bitmap.CompressFormat.JPEG, 50, baos2);
					byte[] imageBytes2 = baos2.toByteArray();
					image_data2 = Base64.encodeToString(imageBytes2,
							Base64.DEFAULT);

					// Image 3
					ByteArrayOutputStream baos3 = new ByteArrayOutputStream();
					bitmap3.compress(Bitmap.CompressFormat.JPEG, 50, baos3);
					byte[] imageBytes3 = baos3.toByteArray();
					image_data3 = Base64.encodeToString(imageBytes3,
							Base64.DEFAULT);

					// With IMAGE_NUM of 4 only slot 4 is added; 5 or more adds slot 5 as well. For
					// example four photos send data1 to data4 and an empty data5.
					if (IMAGE_NUM >= 4) {
						// Image 4
						ByteArrayOutputStream baos4 = new ByteArrayOutputStream();
						bitmap4.compress(Bitmap.CompressFormat.JPEG, 50, baos4);
						byte[] imageBytes4 = baos4.toByteArray();
						image_data4 = Base64.encodeToString(imageBytes4,
								Base64.DEFAULT);

					}

					if (IMAGE_NUM >= 5) {
						// Image 5
						ByteArrayOutputStream baos5 = new ByteArrayOutputStream();
						bitmap5.compress(Bitmap.CompressFormat.JPEG, 50, baos5);
						byte[] imageBytes5 = baos5.toByteArray();
						image_data5 = Base64.encodeToString(imageBytes5,
								Base64.DEFAULT);

					}

					// The task gets the count, the five strings, the views and the clicked button;
					// an exception thrown while starting it is only logged.
					try {
						new InstallQueryTask(PhotoFilterActivity.this,
								username, password, query_address, IMAGE_NUM,
								image_data1, image_data2, image_data3,
								image_data4, image_data5,
								tv_query_submitted, table_install_photo,
								ll_contact, ll_query_submit, ll_bt_photo, v, pd)
								.execute(new String[0]);
					} catch (Exception e) {
						Log.e("PhotoFilterActivity", e.toString());
					}

				}

			}
		});

		// get data from local storage
		String install_query = sharedPref.getString("install_query", "");
		String query_feedback = sharedPref.getString("query_feedback", "");

		// A pending query hides the photo table, contact, submit and photo-button areas and shows
		// only the submitted text; any other stored value leaves the layout as it is.
		if (install_query.equals("pending")) {

			table_install_photo.setVisibility(View.GONE);
			ll_contact.setVisibility(View.GONE);
			ll_query_submit.setVisibility(View.GONE);
			ll_bt_photo.setVisibility(View.GONE);
			tv_query_submitted.setVisibility(View.VISIBLE);
		} else if (install_query.equals("replied")) {

			// A replied query keeps the form visible and shows the stored feedback after the label
			// for current feedback.
			tv_query_submitted.setText("当前反馈: " + query_feedback);
			tv_query_submitted.setVisibility(View.VISIBLE);

		}

	}

	class ImagePickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// ACTION_PICK on the external images collection, wrapped in a chooser; the result
			// comes back with IMAGE_PICK.
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			picking_flag = true;
			startActivityForResult(Intent.createChooser(intent,
					"Escolha uma Foto"), IMAGE_PICK);
		}
	}

	class TakePictureListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the photo to this fixed file, which imageFromCamera then reads; a
			// second capture overwrites it.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File("/sdcard/evvoro_image.jpg")));
			picking_flag = true;
			startActivityForResult(intent, IMAGE_CAPTURE);
		}
	}

	/**
	 * Create a Bitmap and send to updateImageView() after rotating based on
	 * orientation defined by Exif extras.
	 */
	private void imageFromCamera(int resultCode, Intent data) {

		Bitmap bitmap = null;
		try {

			// The photo is read from the file given as EXTRA_OUTPUT, not from data. If reading
			// fails, the error is printed and bitmap stays null.
			FileInputStream fis = new FileInputStream(
					"/sdcard/evvoro_image.jpg");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		Bitmap b = ExifUtils.rotateBitmap("/sdcard/evvoro_image.jpg", bitmap);

		// update UI
		updateImageView(b);

	}

	/**
	 * Create a Bitmap and send to updateImageView() after rotating based on
	 * orientation defined by Exif extras.
	 */
	private void imageFromGallery(int resultCode, Intent data) {

		// The DATA column gives a file path for the picked content URI; it is used only for the
		// rotation, while the pixels are read through the content resolver.
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String filePath = cursor.getString(columnIndex);
		cursor.close();

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
		// decoded.
		o.inJustDecodeBounds = true;

		try {
			BitmapFactory.decodeStream(getContentResolver().openInputStream(
					selectedImage), null, o);
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}

		// The new size we want to scale to
		final int REQUIRED_SIZE = 1200;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		// Halve both sides while both halves stay at least 1200. Example: 5000 x 4000 gives 2500 x
		// 2000 and scale 2, then 1000 is below 1200, so scale stays 2. A source under 2400 on
		// either side keeps scale 1.
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		Bitmap b1;

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// An inSampleSize of 2 keeps every second pixel in each direction, so the example above
		// decodes to about 2500 x 2000.
		o2.inSampleSize = scale;
		try {
			b1 = BitmapFactory
					.decodeStream(getContentResolver().openInputStream(
							selectedImage), null, o2);

			// The decoded bitmap is rotated using the file path from the query before it reaches
			// updateImageView.
			Bitmap b = ExifUtils.rotateBitmap(filePath, b1);

			// update UI
			updateImageView(b);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

}
