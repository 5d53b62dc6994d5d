// Stand-in for the phone's gallery app, which Robolectric does not have: the content provider behind
// the photos the install-request screen picks. Tests register it with
// Robolectric.setupContentProvider(FakeGallery.class, "gallery").
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/** content://gallery/<name> is the photo file <name> in the app's cache folder. */
public class FakeGallery extends ContentProvider {
	@Override public boolean onCreate() { return true; }
	/**
	 * Projection, selection and order are ignored: any uri gets one row holding its cache path,
	 * even if no file is there, whereas a provider normally returns the columns asked for.
	 */
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { file(getContext(), uri).getPath() });
		return cursor;
	}
	@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}
	@Override public String getType(Uri uri) { return "image/jpeg"; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

	/** Where the photo behind uri is kept; tests write their photos there. */
	public static File file(Context context, Uri uri) {
		return new File(context.getCacheDir(), uri.getLastPathSegment());
	}
}
