/*
 * Round-trips one feature through FeatureOutputStream and FeatureInputStream in two stream
 * versions, checking the schema, id, typed values, nulls and end of stream.
 */
package app.feature.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.feature.FeatureSchema;
import app.feature.MutableFeature;

import de.garverex.android.feature.Feature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/** The binary feature stream the server exchange runs on: header, value codes, nulls, versions. */
public class FeatureStreamTest {

	/**
	 * Values are set by position against the five attributes added here, so each test passes them
	 * in the order amount, big, note, seen, geom. Closing the stream ends the written data.
	 */
	private static byte[] write(int version, Object... values) throws IOException {
		FeatureSchema schema = new FeatureSchema();
		schema.setSchemaName("points");
		schema.addAttribute("amount", BigDecimal.class);
		schema.addAttribute("big", BigInteger.class);
		schema.addAttribute("note", String.class);
		schema.addAttribute("seen", Date.class);
		schema.addAttribute("geom", Geometry.class);
		MutableFeature feature = new MutableFeature("7", schema);
		feature.setValues(values);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (FeatureOutputStream out = new FeatureOutputStream(bytes, schema, version)) {
			out.writeFeature(feature);
		}
		return bytes.toByteArray();
	}

	@Test
	public void version1KeepsValuesTypesAndNulls() throws IOException {
		Geometry point = new GeometryFactory().createPoint(new Coordinate(3, 4));
		byte[] data = write(FeatureOutputStream.VERSION1, new BigDecimal("12.345"), BigInteger.TEN, null, new Date(5000), point);

		FeatureInputStream in = new FeatureInputStream(new ByteArrayInputStream(data));
		assertEquals("points", in.getSchema().getSchemaName());
		// In version 1 the BigInteger column comes back typed as Long, so BigInteger.TEN reads as
		// 10L.
		assertEquals(Long.class, in.getSchema().getType(1));
		assertTrue(in.hasNext());
		Feature feature = in.readFeature();
		assertEquals("7", feature.getID());
		assertEquals(new BigDecimal("12.345"), feature.getAttribute(0));
		assertEquals(10L, feature.getAttribute(1));
		assertNull(feature.getAttribute(2));
		assertEquals(new Date(5000), feature.getAttribute(3));
		// equalsExact compares coordinates without tolerance, so the point must come back as
		// exactly (3, 4).
		assertTrue(point.equalsExact((Geometry) feature.getAttribute(4)));
		assertFalse(in.hasNext());
	}

	@Test
	public void version0CarriesDecimalsAsDoubles() throws IOException {
		byte[] data = write(FeatureOutputStream.VERSION0, new BigDecimal("0.1"), null, "x", null, null);

		Feature feature = new FeatureInputStream(new ByteArrayInputStream(data)).readFeature();
		// BigDecimal.equals also compares scale, so the 0.1 carried as a double must come back
		// with scale 1, not as the double's binary expansion.
		assertEquals(new BigDecimal("0.1"), feature.getAttribute(0));
	}
}
