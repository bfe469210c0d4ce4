// Stand-in for the device's media provider (authority "media"), which Robolectric lacks: the
// MediaStore Downloads collection the backups are written to. Rows live in memory, files at their
// public path (<RELATIVE_PATH>/<DISPLAY_NAME> under the external public directories); the volumes
// "external" and "external_primary" are one collection. Registered by the tests and the start run.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DownloadsProvider extends ContentProvider {

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static Long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    /** RELATIVE_PATH starts with the public directory ("Download/RIWA/Backups"). */
    private static File fileOf(ContentValues row) {
        String[] rel = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).split("/", 2);
        File dir = Environment.getExternalStoragePublicDirectory(rel[0]);
        return new File(rel.length > 1 ? new File(dir, rel[1]) : dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(idOf(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = fileOf(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(idOf(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(idOf(uri));
        if (row == null) {
            return 0;
        }
        fileOf(row).delete();
        return 1;
    }

    /** Answers one row by id, or the rows whose column matches "column LIKE ?", sorted by one column. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        Long id = idOf(uri);
        if (id != null) {
            if (rows.containsKey(id)) {
                found.add(rows.get(id));
            }
        } else {
            found.addAll(rows.values());
            if (selection != null && selection.matches("\\s*\\w+\\s+LIKE\\s+\\?\\s*")) {
                String column = selection.trim().split("\\s+")[0];
                Pattern like = Pattern.compile(("\\Q" + selectionArgs[0] + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.CASE_INSENSITIVE);
                found.removeIf(r -> r.getAsString(column) == null || !like.matcher(r.getAsString(column)).matches());
            }
            if (sortOrder != null) {
                String[] sort = sortOrder.trim().split("\\s+");
                Comparator<ContentValues> byColumn = Comparator.comparing(r -> r.getAsLong(sort[0]));
                found.sort(sort.length > 1 && "DESC".equalsIgnoreCase(sort[1]) ? byColumn.reversed() : byColumn);
            }
        }
        String[] columns = projection != null ? projection
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = MediaStore.MediaColumns.SIZE.equals(columns[i]) ? fileOf(row).length() : row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }
}
