/*
 * Device provider stand-ins: the device's contacts and calendar providers are Android's part, and
 * Robolectric has none. Each stand-in keeps its tables in an in-memory SQLite database; the first
 * path segment of a URI names the table (content://authority/table[/id]). Columns a caller writes
 * are added on first use; deleting a parent row deletes its child rows, as the device providers do.
 * Test support only.
 */
package stubs.deviceproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TableProvider extends ContentProvider {

    private SQLiteDatabase mDb;
    private final Map<String, Set<String>> mColumns = new LinkedHashMap<>();
    /** child table -> {parent table, column of the child holding the parent's _id} */
    private final Map<String, String[]> mChildren = new LinkedHashMap<>();

    /** Declares a table and the columns it can be searched on before anything is written. */
    protected void table(String name, String... columns) {
        mDb.execSQL("CREATE TABLE " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        mColumns.put(name, new HashSet<>(List.of("_id")));
        for (String column : columns) {
            column(name, column);
        }
    }

    /** Rows of child are deleted with the row of parent their column points at. */
    protected void cascade(String parent, String child, String column) {
        mChildren.put(child, new String[]{parent, column});
    }

    protected abstract void createTables();

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        createTables();
        return true;
    }

    /** Adds a column ("name" or "name DEFAULT value") the table lacks. */
    private void column(String table, String column) {
        if (mColumns.get(table).add(column.split(" ")[0])) {
            mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
        }
    }

    private String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!mColumns.containsKey(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /** Narrows the selection to the row a content://authority/table/id URI names. */
    private static String[] where(Uri uri, String selection, String[] args) {
        return concat(selection, args, uri.getPathSegments().size() < 2 ? null : uri.getPathSegments().get(1));
    }

    private static String[] concat(String selection, String[] args, String id) {
        List<String> all = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        if (selection != null && !selection.isEmpty()) {
            where.append('(').append(selection).append(')');
            if (args != null) {
                all.addAll(List.of(args));
            }
        }
        if (id != null) {
            where.append(where.length() > 0 ? " AND " : "").append("_id = ?");
            all.add(id);
        }
        all.add(0, where.length() > 0 ? where.toString() : null);
        return all.toArray(new String[0]);
    }

    private static String[] rest(String[] where) {
        return where.length > 1 ? java.util.Arrays.copyOfRange(where, 1, where.length) : null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (projection != null) {
            for (String column : projection) {
                column(table, column);
            }
        }
        String[] where = where(uri, selection, selectionArgs);
        return mDb.query(table, projection, where[0], rest(where), null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        for (String key : values.keySet()) {
            column(table, key);
        }
        long id = mDb.insertOrThrow(table, null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().path(table).build(), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        for (String key : values.keySet()) {
            column(table, key);
        }
        String[] where = where(uri, selection, selectionArgs);
        return mDb.update(table, values, where[0], rest(where));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String[] where = where(uri, selection, selectionArgs);
        return delete(table, where[0], rest(where));
    }

    private int delete(String table, String selection, String[] args) {
        for (Map.Entry<String, String[]> child : mChildren.entrySet()) {
            if (child.getValue()[0].equals(table)) {
                try (Cursor ids = mDb.query(table, new String[]{"_id"}, selection, args, null, null, null)) {
                    while (ids.moveToNext()) {
                        delete(child.getKey(), child.getValue()[1] + " = ?", new String[]{ids.getString(0)});
                    }
                }
            }
        }
        return mDb.delete(table, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
