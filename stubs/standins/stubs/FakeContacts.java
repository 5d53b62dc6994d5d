// Stand-in for the phone's contacts (the provider behind ContactsContract, authority
// "com.android.contacts"), which Robolectric does not have. Tests register it with
// Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY).
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * A read-only contacts book: people (contacts), their numbers (data/phones) and e-mails
 * (data/emails), each in sort_key order. A selection "column = ?" keeps the rows whose column
 * equals the first argument; a null projection returns every column.
 */
public class FakeContacts extends ContentProvider {

	/** _id, display_name, sort_key, has_phone_number */
	private static final String[][] PEOPLE = {
			{ "1", "李四", "LI 李 SI 四", "1" },
			{ "4", "李四", "LI 李 SI 四", "0" },
			{ "2", "张三", "ZHANG 张 SAN 三", "1" },
			{ "3", "Émile", "Émile", "1" } };
	/** contact_id, display_name, sort_key, data1 (number) */
	private static final String[][] PHONES = {
			{ "1", "李四", "LI 李 SI 四", "13900000000" },
			{ "2", "张三", "ZHANG 张 SAN 三", "13800000802" },
			{ "3", "Émile", "Émile", "13700000000" } };
	/** contact_id, data1 (address), data2 (type) */
	private static final String[][] EMAILS = {
			{ "2", "zhangsan@example.com", "1" },
			{ "4", "lisi@example.com", "1" } };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		if (path.equals("/contacts"))
			return table(new String[] { "_id", "display_name", "sort_key", "has_phone_number" }, PEOPLE, projection, selection, selectionArgs);
		if (path.equals("/data/phones"))
			return table(new String[] { "contact_id", "display_name", "sort_key", "data1" }, PHONES, projection, selection, selectionArgs);
		if (path.equals("/data/emails"))
			return table(new String[] { "contact_id", "data1", "data2" }, EMAILS, projection, selection, selectionArgs);
		return null;
	}

	private static Cursor table(String[] columns, String[][] rows, String[] projection, String selection, String[] args) {
		List<String> names = Arrays.asList(columns);
		String[] out = projection == null ? columns : projection;
		MatrixCursor c = new MatrixCursor(out);
		// Only the column before the first space or '=' is read, so every selection is treated as
		// "column = ?" against args[0], unlike the contacts provider, which runs the full SQL;
		// sortOrder is ignored too, so rows keep array order.
		int col = selection == null ? -1 : names.indexOf(selection.split("[ =]")[0]);
		for (String[] row : rows) {
			if (col >= 0 && !row[col].equals(args[0])) continue;
			Object[] values = new Object[out.length];
			for (int i = 0; i < out.length; i++) values[i] = row[names.indexOf(out[i])];
			c.addRow(values);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Writes do nothing in this stub, whereas the contacts provider stores them.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
