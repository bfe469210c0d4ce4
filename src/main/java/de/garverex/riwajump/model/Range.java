/*
 * Value interval used by range themes. Its bounds are feature values or the two infinity markers,
 * and each bound is inclusive or exclusive. RangeComparator orders ranges and plain values in one
 * scheme, treating a value v as [v,v] and overlapping ranges as equal. This lets RangeTreeMap look
 * up the range that holds a value. equals and hashCode still compare all four fields exactly.
 */
package de.garverex.riwajump.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Werteintervall eines Range-Themes. Die Grenzen sind Werte der Features (meist Zahlen) oder
 * die Unendlichkeiten {@link NegativeInfinity} und {@link PositiveInfinity}.
 */
@XStreamAlias("range")
public class Range implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Orders ranges and plain values; a plain value v counts as the range [v,v]. Overlapping
	 * ranges compare as equal, so a range map finds the range that holds a value.
	 */
	public static final Comparator<Object> RANGE_COMPARATOR = new RangeComparator();

	private Object min;
	private Object max;
	private boolean includingMin;
	private boolean includingMax;

	/** Unbeschränktes Intervall (-unendlich bis +unendlich). */
	public Range() {
		// Both bounds are exclusive; the markers compare beyond every value anyway.
		this(new NegativeInfinity(), false, new PositiveInfinity(), false);
	}

	public Range(Object min, boolean includingMin, Object max, boolean includingMax) {
		this.min = min;
		this.includingMin = includingMin;
		this.max = max;
		this.includingMax = includingMax;
	}

	public Object getMin() {
		return min;
	}

	public Object getMax() {
		return max;
	}

	public boolean isIncludingMin() {
		return includingMin;
	}

	public boolean isIncludingMax() {
		return includingMax;
	}

	@Override
	public String toString() {
		// The infinities print as empty text, so a range with no lower bound up to 10 prints as "
		// - 10".
		return min + " - " + max;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Range)) {
			return false;
		}
		Range other = (Range) obj;
		return Objects.equals(min, other.min) && Objects.equals(max, other.max)
				&& includingMin == other.includingMin && includingMax == other.includingMax;
	}

	@Override
	public int hashCode() {
		return Objects.hash(min, max, includingMin, includingMax);
	}

	/** Untere Unendlichkeit: kleiner als jeder Wert. */
	@XStreamAlias("rangeNegativeInfinity")
	public static class NegativeInfinity implements Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean equals(Object obj) {
			return obj instanceof NegativeInfinity;
		}

		@Override
		public int hashCode() {
			return -1;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/** Obere Unendlichkeit: größer als jeder Wert. */
	@XStreamAlias("rangePositiveInfinity")
	public static class PositiveInfinity implements Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean equals(Object obj) {
			return obj instanceof PositiveInfinity;
		}

		@Override
		public int hashCode() {
			return 1;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/** TreeMap whose keys are ranges; {@code get(value)} returns the entry of the holding range. */
	public static class RangeTreeMap<K, V> extends TreeMap<K, V> {
		private static final long serialVersionUID = 1L;

		/**
		 * Keys must not overlap. TreeMap treats comparator-equal keys as the same key, so putting
		 * an overlapping range replaces the value of the existing entry.
		 */
		public RangeTreeMap() {
			super(RANGE_COMPARATOR);
		}
	}

	private static class RangeComparator implements Comparator<Object>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Object o1, Object o2) {
			Range r1 = toRange(o1);
			Range r2 = toRange(o2);
			// An equal bound separates the two when either side excludes it.
			int c = compareValues(r1.max, r2.min);
			if (c < 0 || (c == 0 && !(r1.includingMax && r2.includingMin))) {
				return -1;
			}
			c = compareValues(r1.min, r2.max);
			if (c > 0 || (c == 0 && !(r1.includingMin && r2.includingMax))) {
				return 1;
			}
			return 0;
		}

		private static Range toRange(Object o) {
			// A plain value becomes the closed range [v,v].
			return (o instanceof Range) ? (Range) o : new Range(o, true, o, true);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static int compareValues(Object a, Object b) {
			// Two markers of the same kind compare as 0. Otherwise, negative infinity on the left
			// or positive infinity on the right makes the result -1.
			if (a instanceof NegativeInfinity || b instanceof PositiveInfinity) {
				return (a.getClass() == b.getClass()) ? 0 : -1;
			}
			if (a instanceof PositiveInfinity || b instanceof NegativeInfinity) {
				return 1;
			}
			if (a instanceof Number && b instanceof Number) {
				// Numbers are compared as doubles, so Integer 5 and Double 5.0 are equal.
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			}
			// Other bounds must be Comparable with each other, or this cast fails.
			return ((Comparable) a).compareTo(b);
		}
	}
}
