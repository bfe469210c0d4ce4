// Stand-in part: the "feature" and "mobile_feature" services of the web-GIS server stand-in (see
// WebGisServer): in-memory tables per (module, structure, name) with an integer key sequence,
// column defaults for inserts, row locks, transactions whose writes only their own reads see until
// commit, and the files stored per (module, structure, directory).
package stubs.webgis;

import app.feature.FeatureSchema;
import app.feature.MutableFeature;
import app.feature.io.FeatureInputStream;
import app.feature.io.FeatureOutputStream;

import de.garverex.android.feature.Feature;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FeatureTables {

	private static final Pattern FILE_NAME = Pattern.compile("(.+)-([^-]+)-(\\d{1,9})(AtMobile)?\\.[^.]+");

	public static class Table {
		final String name;
		final String pk;
		final LinkedHashMap<String, Class<?>> columns = new LinkedHashMap<>();
		final Set<String> notNull = new HashSet<>();
		final Map<String, Object> defaults = new HashMap<>();
		final Set<Integer> locked = ConcurrentHashMap.newKeySet();
		TreeMap<Integer, Map<String, Object>> rows = new TreeMap<>();
		int seq;

		Table(String name, String pk) {
			this.name = name;
			this.pk = pk;
		}

		/** Columns that refuse null (a write with null there answers "constraint error"). */
		public Table notNull(String... names) {
			notNull.addAll(Arrays.asList(names));
			return this;
		}

		/** A column's default: a row inserted without a value there (or with null) gets it. */
		public Table defaultValue(String name, Object value) {
			defaults.put(name, value);
			return this;
		}
	}

	private static class Transaction {
		final int moduleKey;
		final int structKey;
		final Map<Table, TreeMap<Integer, Map<String, Object>>> views = new HashMap<>();
		final List<String[]> log = new ArrayList<>();

		Transaction(int moduleKey, int structKey) {
			this.moduleKey = moduleKey;
			this.structKey = structKey;
		}
	}

	private final WebGisServer server;
	private final Map<String, Table> tables = new ConcurrentHashMap<>();
	private final Map<Integer, Transaction> transactions = new ConcurrentHashMap<>();
	private final Map<String, Map<String, byte[]>> files = new ConcurrentHashMap<>();
	private int nextTransaction = 1;

	FeatureTables(WebGisServer server) {
		this.server = server;
	}

	synchronized Table addTable(int moduleKey, int structKey, String name, String pk, Object... columns) {
		Table table = new Table(name, pk);
		table.columns.put(pk, Integer.class);
		for (int i = 0; i < columns.length; i += 2) {
			table.columns.put((String) columns[i], (Class<?>) columns[i + 1]);
		}
		tables.put(moduleKey + "/" + structKey + "/" + name, table);
		return table;
	}

	synchronized int insert(int moduleKey, int structKey, String name, Object... values) {
		Table table = table(moduleKey, structKey, name);
		Map<String, Object> row = new HashMap<>();
		int i = 0;
		for (String column : table.columns.keySet()) {
			if (!column.equals(table.pk)) {
				row.put(column, values[i++]);
			}
		}
		int key = ++table.seq;
		row.put(table.pk, key);
		table.rows.put(key, row);
		return key;
	}

	Table table(int moduleKey, int structKey, String name) {
		Table table = tables.get(moduleKey + "/" + structKey + "/" + name);
		if (table == null) {
			throw new WebGisServer.ServiceError(404, "no table " + name);
		}
		return table;
	}

	Map<String, byte[]> files(int moduleKey, int structKey, String directory) {
		return files.computeIfAbsent(moduleKey + "/" + structKey + "/" + directory, k -> new ConcurrentHashMap<>());
	}

	synchronized Object call(String method, Map<String, Object> p, WebGisServer.User user) throws IOException {
		Transaction tx = p.get("transaction_key") == null ? null : transaction(p.get("transaction_key"));
		int mk = tx != null && p.get("module_key") == null ? tx.moduleKey : (Integer) p.get("module_key");
		int sk = tx != null && p.get("structure_key") == null ? tx.structKey : (Integer) p.get("structure_key");
		server.module(user, mk);
		String[] type = String.valueOf(p.get("type_name")).split("\\|");
		switch (method) {
			case "get_feature_type":
			case "get_mobile_feature_type": {
				Table table = table(mk, sk, type[0]);
				return stream(table, new ArrayList<>(table.columns.keySet()), new TreeMap<>());
			}
			case "get_feature_reader":
			case "get_count":
			case "get_mobile_feature_reader":
			case "get_mobile_count": {
				Table table = table(mk, sk, type[0]);
				List<String> names = method.startsWith("get_mobile")
						? split(p.get("column_names"))
						: new ArrayList<>(Arrays.asList(type).subList(1, type.length));
				names.removeIf(name -> name.isEmpty() || name.equals("*"));
				if (names.isEmpty()) {
					names.addAll(table.columns.keySet());
				}
				for (String name : names) {
					if (!table.columns.containsKey(name)) {
						throw new WebGisServer.ServiceError(400, "no column " + name + " in " + table.name);
					}
				}
				TreeMap<Integer, Map<String, Object>> rows = select(table, tx, (String) p.get("filter"), (String) p.get("fid_filter"));
				return method.endsWith("count") ? (Object) rows.size() : stream(table, names, rows);
			}
			case "add_transaction": {
				int key = nextTransaction++;
				transactions.put(key, new Transaction(mk, sk));
				return key;
			}
			case "commit_transaction":
				for (Map.Entry<Table, TreeMap<Integer, Map<String, Object>>> view : tx.views.entrySet()) {
					view.getKey().rows = view.getValue();
				}
				transactions.values().remove(tx);
				return Boolean.TRUE;
			case "rollback_transaction":
				transactions.values().remove(tx);
				return Boolean.TRUE;
			case "get_log_messages":
				return new ArrayList<>(tx.log);
			case "write_mobile_features":
				return write(mk, sk, tx, p, user);
			case "write_mobile_file":
				return writeFile(mk, sk, tx, p, user);
			case "read_mobile_file":
				return readFile(mk, sk, p);
			case "read_mobile_file_checksums":
				return checksums(mk, sk, tx, p);
			case "execute_before_process_start":
			case "execute_after_process_ready":
				return Boolean.TRUE;
			default:
				throw new WebGisServer.ServiceError(501, method + " is not served by the stand-in");
		}
	}

	private Transaction transaction(Object key) {
		Transaction tx = transactions.get(key);
		if (tx == null) {
			throw new WebGisServer.ServiceError(404, "no transaction " + key);
		}
		return tx;
	}

	private static List<String> split(Object names) {
		return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names.toString().split("\\|")));
	}

	/** The rows a read sees: the transaction's own writes, else the committed rows. */
	private static TreeMap<Integer, Map<String, Object>> rows(Table table, Transaction tx) {
		if (tx != null && tx.views.containsKey(table)) {
			return tx.views.get(table);
		}
		return table.rows;
	}

	private static TreeMap<Integer, Map<String, Object>> select(Table table, Transaction tx, String filter, String fidFilter) {
		Predicate<Map<String, Object>> predicate = Filter.parse(filter);
		Set<Integer> fids = null;
		if (fidFilter != null && !fidFilter.trim().isEmpty()) {
			fids = new HashSet<>();
			for (String fid : fidFilter.split(",")) {
				try {
					fids.add(Integer.valueOf(fid.trim()));
				} catch (NumberFormatException e) {
					throw new WebGisServer.ServiceError(400, "bad fid_filter " + fidFilter);
				}
			}
		}
		TreeMap<Integer, Map<String, Object>> selected = new TreeMap<>();
		for (Map.Entry<Integer, Map<String, Object>> row : rows(table, tx).entrySet()) {
			if ((fids == null || fids.contains(row.getKey())) && predicate.test(row.getValue())) {
				selected.put(row.getKey(), row.getValue());
			}
		}
		return selected;
	}

	/** Gzipped feature stream (version 1) of the given columns; the feature id is the key. */
	private static byte[] stream(Table table, List<String> names, TreeMap<Integer, Map<String, Object>> rows) throws IOException {
		FeatureSchema schema = new FeatureSchema();
		schema.setSchemaName(table.name);
		for (String name : names) {
			schema.addAttribute(name, table.columns.get(name));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (FeatureOutputStream out = new FeatureOutputStream(new GZIPOutputStream(bytes), schema, FeatureOutputStream.VERSION1)) {
			for (Map.Entry<Integer, Map<String, Object>> row : rows.entrySet()) {
				MutableFeature feature = new MutableFeature(String.valueOf(row.getKey()), schema);
				Object[] values = new Object[names.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.getValue().get(names.get(i));
				}
				feature.setValues(values);
				out.writeFeature(feature);
			}
		}
		return bytes.toByteArray();
	}

	private HashMap<String, String> write(int mk, int sk, Transaction tx, Map<String, Object> p, WebGisServer.User user) throws IOException {
		if (server.isReadonly(user, mk)) {
			throw new WebGisServer.ServiceError(403, "module " + mk + " is read-only");
		}
		int operation = (Integer) p.get("operation");
		if (operation < 1 || operation > 3) {
			throw new WebGisServer.ServiceError(400, "unknown operation " + operation);
		}
		List<String> ignore = split(p.get("atts2ignore"));
		InputStream in = new BufferedInputStream(new ByteArrayInputStream((byte[]) p.get("features")));
		in.mark(2);
		if (in.read() == 0x1f && in.read() == 0x8b) {
			in.reset();
			in = new GZIPInputStream(in);
		} else {
			in.reset();
		}
		FeatureInputStream features = new FeatureInputStream(in);
		FeatureSchema schema = features.getSchema();
		String name = schema.getSchemaName();
		Table table = tables.get(mk + "/" + sk + "/" + name);
		if (table == null) {
			table = table(mk, sk, name.substring(name.lastIndexOf('.') + 1));
		}
		TreeMap<Integer, Map<String, Object>> rows = table.rows;
		if (tx != null) {
			Table t = table;
			rows = tx.views.computeIfAbsent(table, k -> copy(t.rows));
		}
		HashMap<String, String> answer = new HashMap<>();
		while (features.hasNext()) {
			Feature feature = features.readFeature();
			String id = feature.getID();
			Integer key = null;
			Map<String, Object> row;
			if (operation == 2) {
				row = new HashMap<>();
			} else {
				Object extid = schema.hasAttribute("_extid") ? feature.getAttribute(schema.indexOf("_extid")) : null;
				Object ref = extid != null ? extid : id;
				try {
					key = Integer.valueOf(ref.toString().trim());
				} catch (NumberFormatException e) {
					key = null;
				}
				if (key == null || !rows.containsKey(key)) {
					answer.put(id, "not found");
					continue;
				}
				if (table.locked.contains(key)) {
					answer.put(id, "locked");
					continue;
				}
				row = new HashMap<>(rows.get(key));
			}
			if (operation != 3 && !fill(table, row, feature, schema, ignore)) {
				answer.put(id + "_Error", "constraint error");
				log(tx, "ERROR", "constraint error on " + table.name + " feature " + id);
				continue;
			}
			if (operation == 2) {
				table.defaults.forEach(row::putIfAbsent);
				key = ++table.seq;
				row.put(table.pk, key);
			}
			if (operation == 3) {
				rows.remove(key);
			} else {
				rows.put(key, row);
			}
			answer.put(id, String.valueOf(key));
			log(tx, "INFO", (operation == 2 ? "insert " : operation == 1 ? "update " : "delete ") + table.name + " " + key);
		}
		return answer;
	}

	/** Copies the stream's values into the row; false when a value breaks the table's columns. */
	private static boolean fill(Table table, Map<String, Object> row, Feature feature, FeatureSchema schema, List<String> ignore) {
		for (Map.Entry<String, Class<?>> column : table.columns.entrySet()) {
			String name = column.getKey();
			if (name.equals(table.pk) || ignore.contains(name) || !schema.hasAttribute(name)) {
				continue;
			}
			Object value = coerce(feature.getAttribute(schema.indexOf(name)), column.getValue());
			if (value != null && !column.getValue().isInstance(value)) {
				return false;
			}
			row.put(name, value);
		}
		for (String name : table.notNull) {
			if (row.get(name) == null && !name.equals(table.pk)) {
				return false;
			}
		}
		return true;
	}

	private static Object coerce(Object value, Class<?> type) {
		if (!(value instanceof Number) || type.isInstance(value)) {
			return value;
		}
		Number number = (Number) value;
		if (type == Integer.class) {
			return number.intValue();
		} else if (type == Long.class) {
			return number.longValue();
		} else if (type == Double.class) {
			return number.doubleValue();
		} else if (type == BigDecimal.class) {
			return new BigDecimal(number.toString());
		}
		return value;
	}

	private static TreeMap<Integer, Map<String, Object>> copy(TreeMap<Integer, Map<String, Object>> rows) {
		TreeMap<Integer, Map<String, Object>> copy = new TreeMap<>();
		for (Map.Entry<Integer, Map<String, Object>> row : rows.entrySet()) {
			copy.put(row.getKey(), new HashMap<>(row.getValue()));
		}
		return copy;
	}

	private static void log(Transaction tx, String level, String text) {
		if (tx != null) {
			tx.log.add(new String[] {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), level, text});
		}
	}

	private int writeFile(int mk, int sk, Transaction tx, Map<String, Object> p, WebGisServer.User user) {
		if (server.isReadonly(user, mk)) {
			return 2;
		}
		String fileName = (String) p.get("file_name");
		Matcher m = FILE_NAME.matcher(fileName);
		Table table = m.matches() ? tables.get(mk + "/" + sk + "/" + m.group(1)) : null;
		if (table == null || !table.columns.containsKey(m.group(2)) || !rows(table, tx).containsKey(Integer.valueOf(m.group(3)))) {
			return 3;
		}
		byte[] data = (byte[]) p.get("file");
		long used = 0;
		for (Map.Entry<String, Map<String, byte[]>> dir : files.entrySet()) {
			if (dir.getKey().startsWith(mk + "/")) {
				for (byte[] stored : dir.getValue().values()) {
					used += stored.length;
				}
			}
		}
		if (used + data.length > server.module(user, mk).quota) {
			return 1;
		}
		files(mk, sk, String.valueOf(p.get("directory"))).put(fileName, data);
		return 0;
	}

	private byte[] readFile(int mk, int sk, Map<String, Object> p) {
		String prefix = p.get("type_name") + "-" + p.get("column_name") + "-" + p.get("fid");
		for (Map.Entry<String, byte[]> file : files(mk, sk, String.valueOf(p.get("directory"))).entrySet()) {
			if (file.getKey().startsWith(prefix + ".") || file.getKey().startsWith(prefix + "AtMobile.")) {
				return file.getValue();
			}
		}
		throw new WebGisServer.ServiceError(404, "no file " + prefix);
	}

	private HashMap<String, Long> checksums(int mk, int sk, Transaction tx, Map<String, Object> p) {
		String typeName = (String) p.get("type_name");
		String column = (String) p.get("column_name");
		Table table = table(mk, sk, typeName);
		TreeMap<Integer, Map<String, Object>> rows = select(table, tx, (String) p.get("filter"), (String) p.get("fid_filter"));
		HashMap<String, Long> answer = new HashMap<>();
		for (Map.Entry<String, byte[]> file : files(mk, sk, String.valueOf(p.get("directory"))).entrySet()) {
			for (Map.Entry<Integer, Map<String, Object>> row : rows.entrySet()) {
				String prefix = typeName + "-" + column + "-" + row.getKey();
				if (file.getKey().equals(row.getValue().get(column)) || file.getKey().startsWith(prefix + ".")
						|| file.getKey().startsWith(prefix + "AtMobile.")) {
					answer.put(file.getKey(), WebGisServer.crc(file.getValue()));
				}
			}
		}
		return answer;
	}
}
