// Stand-in: the push-settings app's content provider (content://com.android.provider.pushsetting/userdata,
// columns _id, sid, confname, confvalue) over an in-memory SQLite table; the start and the tests
// register it (Robolectric.setupContentProvider), the main manifest does not.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PushSettingProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.provider.pushsetting";
    private static final String TABLE = "userdata";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT, confname TEXT, confvalue TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(TABLE, projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(TABLE, values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(TABLE, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
