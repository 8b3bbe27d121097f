/*
 * Stand-in for the secret-mode settings app's provider, which is another app and can't be had
 * here: content://com.almero.app.secret.settings/table_secret_apps_settings with one column,
 * package_name. It holds rows in memory, answers queries with them, takes inserts and deletes
 * (all rows, or those matching "package_name=?") and notifies the URI after each change.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SecretSettingsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.almero.app.secret.settings";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/table_secret_apps_settings");

    private final List<String> rows = new ArrayList<>();

    /** Registers the provider on the device and fills it with packages. */
    static void install(List<String> packages) {
        Robolectric.setupContentProvider(SecretSettingsProvider.class, AUTHORITY);
        for (String packageName : packages) {
            ContentValues values = new ContentValues();
            values.put("package_name", packageName);
            RuntimeEnvironment.getApplication().getContentResolver().insert(CONTENT_URI, values);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "package_name"});
        for (int i = 0; i < rows.size(); i++) {
            cursor.addRow(new Object[] {i + 1, rows.get(i)});
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(values.getAsString("package_name"));
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int before = rows.size();
        if (selection == null) {
            rows.clear();
        } else {
            rows.removeIf(row -> row.equals(selectionArgs[0]));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return before - rows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
