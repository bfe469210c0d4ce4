/*
 * Adapts an Android Cursor to FeatureIterator: hasNext moves the cursor once and caches the
 * answer, next builds a MutableFeature from the current row and clears that cache, and close
 * releases the cursor. Columns the cursor lacks or that hold NULL become null attributes.
 */
package app.featurestore;

import app.feature.FeatureIterator;
import app.feature.FeatureSchema;
import app.feature.MutableFeature;

import android.database.Cursor;

import de.garverex.android.feature.Feature;

import java.math.BigDecimal;
import java.util.Date;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;

/**
 * Reads the rows of a feature store cursor as features of the given schema: the id is the row's
 * _id, each attribute is read by column name into exactly the class the schema declares.
 */
public class FeatureCursor implements FeatureIterator {

    private final FeatureSchema schema;
    private final Cursor cursor;
    private final WKBReader wkbReader = new WKBReader();
    /**
     * Null means not yet checked; the cache keeps repeated hasNext calls from skipping rows, since
     * moveToNext advances.
     */
    private Boolean hasNext;

    public FeatureCursor(FeatureSchema schema, Cursor cursor) {
        this.schema = schema;
        this.cursor = cursor;
    }

    @Override
    public FeatureSchema getSchema() {
        return schema;
    }

    @Override
    public boolean hasNext() {
        if (hasNext == null) {
            // A null cursor behaves as an empty result.
            hasNext = cursor != null && cursor.moveToNext();
        }
        return hasNext;
    }

    @Override
    public Feature next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        // Reset so the next hasNext advances to the following row.
        hasNext = null;
        // Throws IllegalArgumentException when the query selected no _id column.
        MutableFeature feature = new MutableFeature(String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))), schema);
        for (int i = 0; i < schema.getAttributeCount(); i++) {
            int col = cursor.getColumnIndex(schema.getName(i));
            feature.setAttribute(i, col < 0 || cursor.isNull(col) ? null : read(col, schema.getType(i)));
        }
        return feature;
    }

    private Object read(int col, Class<?> type) {
        if (String.class.equals(type)) {
            return cursor.getString(col);
        } else if (Integer.class.equals(type)) {
            return cursor.getInt(col);
        } else if (Long.class.equals(type)) {
            return cursor.getLong(col);
        } else if (Short.class.equals(type)) {
            return cursor.getShort(col);
        } else if (Byte.class.equals(type)) {
            // Cursor has no byte getter; the int is narrowed, so e.g. 300 becomes 44.
            return (byte) cursor.getInt(col);
        } else if (Float.class.equals(type)) {
            return cursor.getFloat(col);
        } else if (Double.class.equals(type)) {
            return cursor.getDouble(col);
        } else if (BigDecimal.class.equals(type)) {
            // Read through a double, so digits beyond double precision are rounded.
            return BigDecimal.valueOf(cursor.getDouble(col));
        } else if (Date.class.equals(type)) {
            // Dates are stored as epoch milliseconds.
            return new Date(cursor.getLong(col));
        } else if (Geometry.class.isAssignableFrom(type)) {
            try {
                return wkbReader.read(cursor.getBlob(col));
            } catch (ParseException e) {
                throw new IllegalStateException("invalid geometry in column " + cursor.getColumnName(col), e);
            }
        }
        // Unlisted types, Boolean among them, come back as the column's string.
        return cursor.getString(col);
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }
}
