/*
 * Decodes a binary feature stream in the layout FeatureOutputStream writes. The constructor reads
 * the header, which holds the version, the schema name and a typed field list, and builds a
 * FeatureSchema plus one type code per field. Callers then alternate hasNext and readFeature to
 * decode one record at a time. readValue turns each field's type code into a Java value, decoding
 * geometries from WKB and decimals by stream version. hasFeature and advancePending together
 * ensure each record's leading marker byte is consumed exactly once, however often hasNext is
 * called.
 */
package app.feature.io;

import app.feature.FeatureSchema;

import de.garverex.android.feature.Feature;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import app.feature.MutableFeature;

import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;

public class FeatureInputStream extends DataInputStream {

  /**
   * One WKB parser reused for every geometry value read from this stream.
   */
  private final WKBReader wkbReader = new WKBReader();

  private FeatureSchema schema = null;

  /**
   * Type code per header field, in header order; readFeature indexes it by attribute position to
   * choose each value's decoding.
   */
  private byte[] fieldTypes = null;

  private boolean hasFeature = true;

  /**
   * True when the next hasNext must consume a marker byte; readFeature sets it after taking a
   * record so the following record's marker is read next.
   */
  private boolean advancePending = true;

  /**
   * Accepted header version range; readHeader rejects anything outside it.
   */
  private int maxVersion = FeatureOutputStream.VERSION1;

  private int minVersion = FeatureOutputStream.VERSION0;

  /**
   * Stays -1 until a header is read; readValue consults it to pick the decimal encoding.
   */
  private int version = -1;

  public FeatureInputStream(InputStream input) throws IOException {
    super(input);
    // The header is consumed here, so after construction the stream sits at the first record
    // marker.
    readHeader();
  }

  private boolean readHeaderMarker() throws IOException {
    return readByte() == FeatureOutputStream.HEADER_MARKER;
  }

  private boolean readNullMarker() throws IOException {
    return readByte() == FeatureOutputStream.NULL_MARKER;
  }

  private boolean readFeatureMarker() throws IOException {
    return readByte() == FeatureOutputStream.FEATURE_MARKER;
  }

  private void readHeader() throws IOException {
    // The marker byte is consumed either way; without it nothing else is read, so schema and
    // fieldTypes stay null and version stays -1.
    if (!readHeaderMarker()) {
      return;
    }
    version = readInt();
    if (version > maxVersion) {
      throw new IOException("Version of feature data stream is not supported. Please update FeatureInputStream.class.");
    }
    if (version < minVersion) {
      throw new IOException("Version of feature data stream is not supported. Please update FeatureOutputStream.class.");
    }
    String schemaName = readUTF();
    String namespaceURI = readUTF();

    schema = new FeatureSchema();
    schema.setSchemaName(schemaName);

    int fieldCount = readInt();
    if (fieldCount < 0) {
      throw new IOException("Invalid field count in feature data stream: " + fieldCount);
    }
    ByteArrayOutputStream types = new ByteArrayOutputStream();
    int i = 0;
    // Each field entry starts with a feature marker; the first other byte, which the writer emits
    // as its field-list end marker, stops the loop and is consumed with it.
    while (readFeatureMarker()) {
      if (i >= fieldCount) {
        throw new IOException("Feature data stream contains more fields than declared: " + fieldCount);
      }
      String fieldName = readUTF();
      byte fieldType = readByte();
      types.write(fieldType);
      boolean isSearchable = readBoolean();
      // Codes with no mapping become Object.class in the schema, while fieldTypes keeps the raw
      // code for decoding.
      Class<?> javaClass = FieldTypeCodes.toJavaClass(fieldType);
      schema.addAttribute(fieldName, javaClass);
      i++;
    }
    fieldTypes = types.toByteArray();
  }

  private byte[] readBytes(int length) throws IOException {
    if (length < 0) {
      throw new IOException("Invalid length in feature data stream: " + length);
    }
    // The buffer grows only with bytes actually received: for length 20000 the chunk is 8192 and
    // reads of 8192, 8192 and 3616 fill it, while length 0 skips the loop and returns an empty
    // array.
    byte[] chunk = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      // read may return fewer bytes than asked, so the loop continues until remaining is zero; a
      // negative result means the stream ended early.
      int n = read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0) {
        throw new EOFException();
      }
      buffer.write(chunk, 0, n);
      remaining -= n;
    }
    return buffer.toByteArray();
  }

  private Object readValue(final byte fieldType) throws IOException {
    try {
      switch (fieldType) {
        case FieldTypeCodes.BYTE_CODE:
          return new Byte(readByte());
        case FieldTypeCodes.SHORT_CODE:
          return new Short(readShort());
        case FieldTypeCodes.INT_CODE:
          return new Integer(readInt());
        case FieldTypeCodes.LONG_CODE:
          return new Long(readLong());
        case FieldTypeCodes.FLOAT_CODE:
          return new Float(readFloat());
        case FieldTypeCodes.DOUBLE_CODE:
          return new Double(readDouble());
        case FieldTypeCodes.DECIMAL_CODE:
          // Version 1 stores scale, byte count, then the unscaled two's-complement bytes; scale 2
          // with bytes 0x04 0xD2 (1234) gives 12.34.
          if (version >= FeatureOutputStream.VERSION1) {
            int scale = readInt();
            int byteSize = readInt();
            byte[] unscaledValue = readBytes(byteSize);
            return new BigDecimal(new BigInteger(unscaledValue), scale);
          } else {
            // Version 0 stored decimals as a double, so precision beyond a double is not
            // recovered.
            return BigDecimal.valueOf(readDouble());
          }
        case FieldTypeCodes.INTEGER_CODE:
          // Returned as Long, matching the Long class toJavaClass gives this code in the schema.
          return new Long(readLong());
        case FieldTypeCodes.BOOLEAN_CODE:
         return readBoolean();
        case FieldTypeCodes.DATE_CODE:
          return new Date(readLong());
        case FieldTypeCodes.DATE_OLD_CODE:
          return new java.sql.Date(readLong());
        case FieldTypeCodes.TIME_CODE:
          return new Time(readLong());
        case FieldTypeCodes.DATETIME_CODE:
          return new Timestamp(readLong());
        case FieldTypeCodes.STRING_CODE:
          return readUTF();
        case FieldTypeCodes.GEOMETRY_CODE:
        case FieldTypeCodes.POINT_CODE:
        case FieldTypeCodes.LINESTRING_CODE:
        case FieldTypeCodes.POLYGON_CODE:
        case FieldTypeCodes.MULTI_POINT_CODE:
        case FieldTypeCodes.MULTI_LINESTRING_CODE:
        case FieldTypeCodes.MULTI_POLYGON_CODE:
        case FieldTypeCodes.GEOMETCOLLECTION_CODE:
          // All geometry codes share one encoding, a length prefix then WKB bytes, parsed the same
          // whichever subtype the code named.
          int length = readInt();
          byte[] wkb = readBytes(length);
          return wkbReader.read(wkb);
        default:
          // Unmapped codes are read as a string because the writer stores such values as their
          // toString text.
          return readUTF();
      }
    } catch (ParseException e){
      throw new IOException("Error parsing geometry InputStream."+e.getMessage());
    }
  }

  public FeatureSchema getSchema() {
    return schema;
  }

  public boolean hasNext() throws IOException {
    // Repeated calls without an intervening readFeature return the cached answer instead of
    // consuming another byte.
    if(!advancePending){
      return hasFeature;
    }
    // Any byte other than the feature marker, such as the end marker written by the writer's
    // close, ends iteration; a stream that just stops makes readByte throw EOFException instead.
    hasFeature = readFeatureMarker();
    advancePending = false;
    return hasFeature;
  }

  public Feature readFeature() throws IOException {
    if(advancePending){
      hasNext();
    }

    if(!hasFeature){
      throw new IOException("No feature in stream.");
    }
    // Set before decoding so the next hasNext reads a fresh marker even if this record fails
    // partway.
    advancePending = true;

    // The value count comes from the header schema, not from the record bytes.
    int size = schema.getAttributeCount();
    String id = null;
    Object[] values = new Object[size];
    id = readUTF();
    int i = 0;
    try {
      for (i=0; i<size ;i++) {
        // A null marker means no value bytes follow; any other marker byte is followed by a value
        // in the field's encoding.
        if (readNullMarker()) {
          values[i] = null;
        } else {
          values[i] = readValue(fieldTypes[i]);
        }
      }
    } catch (Exception e){
      throw new IOException("Error reading feature id="+id+". "+e.getMessage(), e);
    }

    MutableFeature feature = null;

    try {
      feature = new MutableFeature(id, schema);
      feature.setValues(values);
    } catch(Exception e){
      throw new IOException("Error creating feature from object array. "+e.getMessage(), e);
    }

    return feature;
  }

}
