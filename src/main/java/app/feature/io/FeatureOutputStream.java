/*
 * Encodes features into the binary layout FeatureInputStream reads. The constructor validates the
 * version and at once writes a header describing the schema. writeFeature appends one record per
 * call, and close writes a terminating marker before closing the underlying stream. Type codes
 * computed from the schema in writeHeader are cached in fieldTypes and reused to pick each value's
 * encoding.
 */
package app.feature.io;

import app.feature.FeatureSchema;

import de.garverex.android.feature.Feature;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBWriter;

public class FeatureOutputStream extends DataOutputStream {

  /**
   * Version 1 writes decimals exactly as scale plus unscaled bytes; version 0 writes them as a
   * double.
   */
  public static final int VERSION1 = 1;

  public static final int VERSION0= 0;

  /**
   * First byte of every stream; the reader skips header parsing if it sees anything else.
   */
  public static final byte HEADER_MARKER = 126;

  /**
   * Ends the header's field list and, written by close, the sequence of records.
   */
  public static final byte FIELD_MARKER = 127;

  /**
   * Written in place of a null value, with no value bytes after it.
   */
  public static final byte NULL_MARKER = 124;

  /**
   * Precedes each header field entry, each record and each non-null value.
   */
  public static final byte FEATURE_MARKER = 125;

  /**
   * Output dimension 3 keeps Z coordinates in generated WKB.
   */
  private final WKBWriter wkbWriter = new WKBWriter(3);

  private final FeatureSchema schema;

  private byte[] fieldTypes = null;

  private final int version;

  public FeatureOutputStream(OutputStream output, FeatureSchema schema, int version) throws IOException {
    super(output);
    this.version = version;

    // Checked before any byte reaches the underlying stream, so a bad version leaves it untouched.
    if (version != FeatureOutputStream.VERSION0 && FeatureOutputStream.VERSION1 != version) {
      throw new IOException("Invalid stream version");
    }
    this.schema = schema;
    writeHeader();
  }

  private void writeHeader() throws IOException {
    writeByte(HEADER_MARKER);
    writeInt(version);
    writeUTF(schema.getSchemaName());
    // Empty namespace slot, kept so the layout matches what the reader parses.
    writeUTF("");
    int attributeCount = schema.getAttributeCount();
    writeInt(attributeCount);
    fieldTypes = new byte[schema.getAttributeCount()];
    for (int i = 0; i < fieldTypes.length; i++) {
      writeByte(FEATURE_MARKER);
      writeUTF(schema.getName(i));
      // Classes without a mapping get code 99, so their values later go through the toString
      // branch of writeValue.
      fieldTypes[i] = FieldTypeCodes.toTypeCode(schema.getType(i));
      writeByte(fieldTypes[i]);
      writeBoolean(true);
    }
    writeByte(FIELD_MARKER);
  }

  private void writeValue(Object value, byte fieldType) throws IOException {
    byte[] wkb = null;
    // Each branch casts to the class the code was derived from; a value of another class throws
    // ClassCastException.
    switch (fieldType) {
      case FieldTypeCodes.BYTE_CODE:
        writeByte(((Byte) value).byteValue());
        break;
      case FieldTypeCodes.SHORT_CODE:
        writeShort(((Short) value).shortValue());
        break;
      case FieldTypeCodes.INT_CODE:
        writeInt((Integer)value);
        break;
      case FieldTypeCodes.LONG_CODE:
        writeLong((Long)value);
        break;
      case FieldTypeCodes.FLOAT_CODE:
        writeFloat((Float)value);
        break;
      case FieldTypeCodes.DOUBLE_CODE:
        writeDouble((Double)value);
        break;
      case FieldTypeCodes.DECIMAL_CODE:
        if (version >= VERSION1) {
          BigDecimal bigDec = (BigDecimal)value;
          int scale = bigDec.scale();
          // For 12.34 the scale is 2 and unscaled 1234 gives bytes 0x04 0xD2, so 2, 2 and those
          // two bytes are written.
          byte[] unscaled = bigDec.unscaledValue().toByteArray();
          writeInt(scale);
          writeInt(unscaled.length);
          write(unscaled);
        } else { //version = 0;
          writeDouble(((BigDecimal)value).doubleValue());
        }
        break;
      case FieldTypeCodes.INTEGER_CODE:
        // BigInteger.longValue keeps only the low 64 bits, so larger values do not round-trip.
        writeLong(((BigInteger)value).longValue());
        break;
      case FieldTypeCodes.BOOLEAN_CODE:
        writeBoolean((Boolean)value);
        break;
      case FieldTypeCodes.DATE_CODE:
        writeLong(((Date)value).getTime());
        break;
      case FieldTypeCodes.DATE_OLD_CODE:
        writeLong(((java.sql.Date)value).getTime());
        break;
      case FieldTypeCodes.TIME_CODE:
        writeLong(((Time)value).getTime());
        break;
      case FieldTypeCodes.DATETIME_CODE:
        writeLong(((Timestamp)value).getTime());
        break;
      case FieldTypeCodes.STRING_CODE:
        writeUTF((String)value);
        break;
      case FieldTypeCodes.GEOMETRY_CODE:
      case FieldTypeCodes.POINT_CODE:
      case FieldTypeCodes.LINESTRING_CODE:
      case FieldTypeCodes.POLYGON_CODE:
      case FieldTypeCodes.MULTI_POINT_CODE:
      case FieldTypeCodes.MULTI_LINESTRING_CODE:
      case FieldTypeCodes.MULTI_POLYGON_CODE:
      case FieldTypeCodes.GEOMETCOLLECTION_CODE:
        Geometry geom = (Geometry)value;
        // A byte array already held as user data is written as the WKB rather than re-encoding the
        // geometry.
        if (geom.getUserData() instanceof byte[]) {
          wkb = (byte[]) geom.getUserData();
          writeInt(wkb.length);
          write(wkb);
        } else {
          wkb = wkbWriter.write(geom);
          writeInt(wkb.length);
          write(wkb);
        }
        break;
      default:
        // Unmapped classes are stored as their toString text, so the reader gets a String back.
        writeUTF(value.toString());
        break;
    }
  }

  public void writeFeature(Feature feature) throws IOException {
    writeByte(FEATURE_MARKER);
    // The count comes from the feature's own type while codes come from this stream's schema, so
    // the feature must share the schema's attribute order and count.
    int fieldCount = feature.getFeatureType().getAttributeCount();

    writeUTF(feature.getID());
    for (int i = 0; i < fieldCount; i++) {
      Object value = feature.getAttribute(i);
      if (value == null) {
        // Mirrors readFeature: a null marker alone, or a feature marker followed by the encoded
        // value.
        writeByte(NULL_MARKER);
      } else {
        writeByte(FEATURE_MARKER);
        writeValue(value, fieldTypes[i]);
      }
    }
  }

  @Override
  public void close() throws IOException {
    // This end marker lets the reader's hasNext return false before the data runs out.
    writeByte(FIELD_MARKER);
    super.close();
  }
}
