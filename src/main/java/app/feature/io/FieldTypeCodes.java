/*
 * Maps Java attribute classes to the one-byte type codes stored in the stream header, and back.
 * The writer calls toTypeCode when building its header, and the reader calls toJavaClass when
 * rebuilding the schema. readValue and writeValue switch on the same constants to choose each
 * value's encoding. The two directions are not exact inverses, so a schema read back can name
 * different classes than the one written.
 */
package app.feature.io;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class FieldTypeCodes {

  /**
   * These values are the stored format: changing one makes existing streams decode with the wrong
   * types.
   */
  public static final byte BOOLEAN_CODE = 0;
  public static final byte BYTE_CODE = 1;
  public static final byte INT_CODE = 2;
  public static final byte LONG_CODE = 3;
  public static final byte SHORT_CODE = 4;
  public static final byte FLOAT_CODE = 5;
  public static final byte DOUBLE_CODE = 6;
  public static final byte DECIMAL_CODE = 7;
  /**
   * Carries BigInteger attributes, written as a 64-bit long and read back as Long.
   */
  public static final byte INTEGER_CODE = 8;
  public static final byte STRING_CODE = 10;
  public static final byte DATE_CODE = 11;
  public static final byte DATE_OLD_CODE = 12;
  public static final byte TIME_CODE = 13;
  public static final byte DATETIME_CODE = 14;
  /**
   * Codes 20 to 27 all share one WKB encoding; the code only records the declared geometry class
   * for the schema.
   */
  public static final byte GEOMETRY_CODE = 20;
  public static final byte POINT_CODE = 21;
  public static final byte LINESTRING_CODE = 22;
  public static final byte POLYGON_CODE = 23;
  public static final byte MULTI_POINT_CODE = 24;
  public static final byte MULTI_LINESTRING_CODE = 25;
  public static final byte MULTI_POLYGON_CODE = 26;
  public static final byte GEOMETCOLLECTION_CODE = 27;

  /**
   * Matching is exact class equality, so a subclass such as JTS LinearRing does not match
   * LineString and falls through to 99.
   */
  public static byte toTypeCode(Class<?> javaClazz) {
    if(javaClazz.equals(Boolean.class)){
      return BOOLEAN_CODE;
    }
    else if(javaClazz.equals(Byte.class)){
      return BYTE_CODE;
    }
    else if(javaClazz.equals(Integer.class)){
      return INT_CODE;
    }
    else if(javaClazz.equals(Long.class)){
      return LONG_CODE;
    }
    else if(javaClazz.equals(BigInteger.class)){
      return INTEGER_CODE;
    }
    else if(javaClazz.equals(Short.class)){
      return SHORT_CODE;
    }
    else if(javaClazz.equals(Float.class)){
      return FLOAT_CODE;
    }
    else if(javaClazz.equals(Double.class)){
      return DOUBLE_CODE;
    }
    else if(javaClazz.equals(BigDecimal.class)){
      return DECIMAL_CODE;
    }
   else if(javaClazz.equals(String.class)){
      return STRING_CODE;
    }
    else if(javaClazz.equals(Date.class)){
      return DATE_CODE;
    }
    else if(javaClazz.equals(java.sql.Date.class)){
      return DATE_OLD_CODE;
    }
    else if(javaClazz.equals(Time.class)){
      return TIME_CODE;
    }
    else if(javaClazz.equals(Timestamp.class)){
      return DATETIME_CODE;
    }
    else if(javaClazz.equals(Geometry.class)){
      return GEOMETRY_CODE;
    }
    else if(javaClazz.equals(Point.class)){
      return POINT_CODE;
    }
    else if(javaClazz.equals(LineString.class)){
      return LINESTRING_CODE;
    }
    else if(javaClazz.equals(Polygon.class)){
      return POLYGON_CODE;
    }
    else if(javaClazz.equals(MultiPoint.class)){
      return MULTI_POINT_CODE;
    }
    else if(javaClazz.equals(MultiLineString.class)){
      return MULTI_LINESTRING_CODE;
    }
    else if(javaClazz.equals(MultiPolygon.class)){
      return MULTI_POLYGON_CODE;
    }
    else if(javaClazz.equals(GeometryCollection.class)){
      return GEOMETCOLLECTION_CODE;
    }
    else {
      // 99 marks an unmapped class; the writer stores such values as text and toJavaClass maps
      // this code to Object.class.
      return 99;
    }
  }

  /**
   * INTEGER_CODE yields Long rather than BigInteger and unknown codes yield Object, so the inverse
   * of toTypeCode is not exact.
   */
  public static Class<?> toJavaClass(byte fieldTypeCode){
    if (fieldTypeCode == BOOLEAN_CODE){
      return Boolean.class;
    }
    else if (fieldTypeCode == BYTE_CODE){
      return Byte.class;
    }
    else if (fieldTypeCode == INT_CODE){
      return Integer.class;
    }
    else if (fieldTypeCode == LONG_CODE){
      return Long.class;
    }
    else if (fieldTypeCode == INTEGER_CODE){
      // Long matches what readValue decodes for this code.
      return Long.class;
    }
    else if (fieldTypeCode == SHORT_CODE){
      return Short.class;
    }
    else if (fieldTypeCode == FLOAT_CODE){
      return Float.class;
    }
    else if (fieldTypeCode == DOUBLE_CODE){
      return Double.class;
    }
    else if (fieldTypeCode == DECIMAL_CODE){
      return BigDecimal.class;
    }
    else if (fieldTypeCode == STRING_CODE){
      return String.class;
    }
    else if (fieldTypeCode == DATE_CODE){
      return Date.class;
    }
    else if (fieldTypeCode == DATE_OLD_CODE){
      return java.sql.Date.class;
    }
    else if (fieldTypeCode == TIME_CODE ){
      return Time.class;
    }
    else if (fieldTypeCode == DATETIME_CODE ){
      return Timestamp.class;
    }
    else if (fieldTypeCode == GEOMETRY_CODE){
      return Geometry.class;
    }
    else if (fieldTypeCode == POINT_CODE){
      return Point.class;
    }
    else if (fieldTypeCode == LINESTRING_CODE){
      return LineString.class;
    }
    else if (fieldTypeCode == POLYGON_CODE){
      return Polygon.class;
    }
    else if (fieldTypeCode == MULTI_POINT_CODE){
      return MultiPoint.class;
    }
    else if (fieldTypeCode == MULTI_LINESTRING_CODE){
      return MultiLineString.class;
    }
    else if (fieldTypeCode == MULTI_POLYGON_CODE){
      return MultiPolygon.class;
    }
    else if (fieldTypeCode == GEOMETCOLLECTION_CODE){
      return GeometryCollection.class;
    }
    else {
      // Covers 99 and any other code not listed, including gaps such as 9.
      return Object.class;
    }
  }

}
