// Stand-in part: the filter language of the web-GIS server stand-in (see WebGisServer). Parses the
// filters the client sends (comparisons, like, in, is [not] null, and/or/not, parentheses, BBOX) into a
// row predicate; anything else is refused with 400.
package stubs.webgis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

final class Filter {

	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(<=|>=|<>|!=|[=<>(),]|'(?:[^']|'')*'|\"[^\"]+\"|-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?|[A-Za-z_][A-Za-z0-9_.]*)");

	private final List<String> tokens = new ArrayList<>();
	private int pos;

	private Filter(String text) {
		Matcher m = TOKEN.matcher(text);
		int at = 0;
		while (at < text.length()) {
			if (!m.find(at) || m.start() != at) {
				if (text.substring(at).trim().isEmpty()) {
					break;
				}
				throw error("unexpected text at " + text.substring(at).trim());
			}
			tokens.add(m.group(1));
			at = m.end();
		}
	}

	/** Predicate over a row (column name to value); a null or blank filter accepts every row. */
	static Predicate<Map<String, Object>> parse(String text) {
		if (text == null || text.trim().isEmpty()) {
			return row -> true;
		}
		Filter parser = new Filter(text);
		Predicate<Map<String, Object>> predicate = parser.or();
		if (parser.pos != parser.tokens.size()) {
			throw error("unexpected " + parser.tokens.get(parser.pos));
		}
		return predicate;
	}

	private static WebGisServer.ServiceError error(String message) {
		return new WebGisServer.ServiceError(400, "bad filter: " + message);
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private boolean accept(String token) {
		if (peek().equalsIgnoreCase(token)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!accept(token)) {
			throw error("expected " + token + " instead of '" + peek() + "'");
		}
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw error("unexpected end");
		}
		return tokens.get(pos++);
	}

	private Predicate<Map<String, Object>> or() {
		Predicate<Map<String, Object>> left = and();
		while (accept("or")) {
			left = left.or(and());
		}
		return left;
	}

	private Predicate<Map<String, Object>> and() {
		Predicate<Map<String, Object>> left = not();
		while (accept("and")) {
			left = left.and(not());
		}
		return left;
	}

	private Predicate<Map<String, Object>> not() {
		if (accept("not")) {
			return not().negate();
		}
		if (accept("(")) {
			Predicate<Map<String, Object>> inner = or();
			expect(")");
			return inner;
		}
		if (accept("bbox")) {
			expect("(");
			String column = identifier();
			double[] box = new double[4];
			for (int i = 0; i < 4; i++) {
				expect(",");
				box[i] = ((Number) literal()).doubleValue();
			}
			expect(")");
			Envelope envelope = new Envelope(box[0], box[2], box[1], box[3]);
			return row -> column(row, column) instanceof Geometry
					&& ((Geometry) column(row, column)).getEnvelopeInternal().intersects(envelope);
		}
		return comparison();
	}

	private Predicate<Map<String, Object>> comparison() {
		String column = identifier();
		if (accept("is")) {
			boolean negate = accept("not");
			expect("null");
			return row -> (column(row, column) == null) != negate;
		}
		boolean negateIn = accept("not");
		if (accept("in")) {
			expect("(");
			List<Object> values = new ArrayList<>();
			do {
				values.add(literal());
			} while (accept(","));
			expect(")");
			Predicate<Map<String, Object>> in = row -> {
				Object value = column(row, column);
				for (Object v : values) {
					if (value != null && compare(value, v) == 0) {
						return true;
					}
				}
				return false;
			};
			return negateIn ? in.negate() : in;
		}
		if (negateIn) {
			throw error("expected in after not");
		}
		String op = next();
		Object literal = literal();
		switch (op) {
			case "=":
				return row -> test(row, column, literal, c -> c == 0);
			case "<>":
			case "!=":
				return row -> test(row, column, literal, c -> c != 0);
			case "<":
				return row -> test(row, column, literal, c -> c < 0);
			case ">":
				return row -> test(row, column, literal, c -> c > 0);
			case "<=":
				return row -> test(row, column, literal, c -> c <= 0);
			case ">=":
				return row -> test(row, column, literal, c -> c >= 0);
			case "like":
			case "LIKE":
				// SQL pattern: % any text, _ one character
				Pattern like = Pattern.compile(Pattern.quote(literal.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL);
				return row -> column(row, column) != null && like.matcher(column(row, column).toString()).matches();
			default:
				throw error("unknown operator " + op);
		}
	}

	private String identifier() {
		String token = next();
		if (token.startsWith("\"")) {
			return token.substring(1, token.length() - 1);
		}
		if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_') {
			throw error("expected a column instead of " + token);
		}
		return token;
	}

	private Object literal() {
		String token = next();
		if (token.startsWith("'")) {
			return token.substring(1, token.length() - 1).replace("''", "'");
		}
		try {
			if (token.matches("-?\\d+")) {
				return Long.valueOf(token);
			}
			return Double.valueOf(token);
		} catch (NumberFormatException e) {
			throw error("expected a value instead of " + token);
		}
	}

	/** Value of a column, also when the filter names it with a table prefix ("roads.gid"). */
	private static Object column(Map<String, Object> row, String name) {
		if (!row.containsKey(name) && name.contains(".")) {
			return row.get(name.substring(name.lastIndexOf('.') + 1));
		}
		return row.get(name);
	}

	private interface Check {
		boolean ok(int comparison);
	}

	private static boolean test(Map<String, Object> row, String column, Object literal, Check check) {
		Object value = column(row, column);
		return value != null && check.ok(compare(value, literal));
	}

	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return a.toString().compareTo(b.toString());
	}
}
