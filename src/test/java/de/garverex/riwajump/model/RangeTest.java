/*
 * Puts four ranges with mixed bounds into a RangeTreeMap and looks up numbers of several types.
 * The assertions cover open ends, included and excluded bounds, a gap between ranges and a lookup
 * by a Range key.
 */
package de.garverex.riwajump.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A range map finds the range holding a feature value, whatever its bounds and number type. */
public class RangeTest {

    @Test
    public void comparatorFindsHoldingRange() {
        Range.RangeTreeMap<Object, String> map = new Range.RangeTreeMap<>();
        // The Range constructor takes the minimum, whether it is included, the maximum and whether
        // it is included; the infinity objects make the range open at that end.
        map.put(new Range(new Range.NegativeInfinity(), false, 0.0, false), "below");
        map.put(new Range(0.0, true, 10.0, false), "low");
        map.put(new Range(10.0, true, 20.0, true), "high");
        // The integer 30 is a bound here while the other ranges use doubles, so bounds of mixed
        // number types have to compare.
        map.put(new Range(30, false, new Range.PositiveInfinity(), false), "above");

        assertEquals("below", map.get(-1e9));
        assertEquals("low", map.get(0));          // included min, Integer key in a Double range
        assertEquals("high", map.get(10));        // excluded max of "low" goes to "high"
        assertEquals("high", map.get(20L));       // included max
        assertNull(map.get(25.5));                // gap between ranges
        assertNull(map.get(30));                  // excluded min
        assertEquals("above", map.get(1e12));
        // A Range equal to a stored key finds that key's value, so the comparator also handles
        // Range against Range.
        assertEquals("low", map.get(new Range(0.0, true, 10.0, false)));
    }
}
