/*
 * Stand-in for Android's media provider (a host part, the system's MediaStore, which Robolectric
 * does not have), plain. The example and the tests register it for the "media" authority: insert
 * gives a content URI, openFile opens a real file for it in target/media-store (or the folder the
 * media.dir property names), update records the values it is given, and query answers an entry's
 * values with its file path as _data.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private final Map<Uri, ContentValues> entries = new LinkedHashMap<>();
    private final File folder = new File(System.getProperty("media.dir", "target/media-store"));

    @Override
    public boolean onCreate() {
        return folder.mkdirs() || folder.isDirectory();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri item = ContentUris.withAppendedId(uri, entries.size() + 1);
        ContentValues kept = new ContentValues(values);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        kept.put(MediaStore.MediaColumns.DATA,
                new File(folder, item.getLastPathSegment() + "-" + (name == null ? "media" : name)).getAbsolutePath());
        entries.put(item, kept);
        return item;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues values = entries.get(uri);
        if (values == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * This stub ignores the selection and its arguments and changes only the entry at exactly this
     * URI, unlike MediaStore, which applies the selection.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues kept = entries.get(uri);
        if (kept == null) {
            return 0;
        }
        kept.putAll(values);
        return 1;
    }

    /**
     * This stub ignores the projection, selection and sort order, unlike MediaStore, which honours
     * them. It returns every column of each entry stored at this URI or beneath it, in insertion
     * order.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<Uri> items = new ArrayList<>();
        for (Uri item : entries.keySet()) {
            if (item.equals(uri) || item.toString().startsWith(uri + "/")) {
                items.add(item);
            }
        }
        List<String> columns = new ArrayList<>();
        for (Uri item : items) {
            for (String key : entries.get(item).keySet()) {
                if (!columns.contains(key)) {
                    columns.add(key);
                }
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (Uri item : items) {
            ContentValues values = entries.get(item);
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = values.get(columns.get(i));
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * The selection is ignored here too, and only the entry at exactly this URI is removed, unlike
     * MediaStore, which applies the selection.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return entries.remove(uri) == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues values = entries.get(uri);
        return values == null ? null : values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
