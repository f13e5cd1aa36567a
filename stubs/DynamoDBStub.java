/*
 * DynamoDB stand-in for tests and tries on this machine: a small in-memory server for the calls
 * that awsjs's DynamoDB wrapper makes through the 2011-12-05 API (JSON over HTTP, target
 * DynamoDB_20111205.*; signatures are not checked). Conditions understand EQ, NE, LT, LE, GT, GE,
 * BEGINS_WITH and BETWEEN, numbers compared as numbers and strings as strings; another operator
 * answers a ValidationException.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.codehaus.jackson.map.ObjectMapper;

import stubs.Stubs.Fault;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class DynamoDBStub {

	private static final ObjectMapper json = new ObjectMapper();
	private static final Set<String> OPERATORS = Set.of("EQ", "NE", "LT", "LE", "GT", "GE", "BEGINS_WITH", "BETWEEN");

	private static class Table {
		Map<String, Object> key_schema;
		String hash, hash_type, range, range_type;
		long reads, writes, created = System.currentTimeMillis() / 1000;
		Long increased, decreased;
		/** [hash value, range value or null] to item; values are kept as the wire form */
		final Map<List<Object>, Map<String, Object>> items = new HashMap<>();
	}

	private final Map<String, Table> tables = new TreeMap<>();

	private static Fault invalid(String message) {
		return new Fault("ValidationException", message);
	}

	void handle(HttpExchange ex) throws IOException {
		String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
		Object result;
		int status = 200;
		try {
			result = act(target.substring(target.indexOf('.') + 1), json.readValue(ex.getRequestBody(), Map.class));
		} catch (Fault f) {
			status = 400;
			result = Map.of("__type", "com.amazonaws.dynamodb.v20111205#" + f.code, "message", f.getMessage());
		}
		byte[] bytes = json.writeValueAsBytes(result);
		ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object act(String operation, Map<String, Object> p) throws Fault {
		String name = (String) p.get("TableName");
		switch (operation) {
		case "CreateTable":
			if (tables.containsKey(name)) {
				throw new Fault("ResourceInUseException", "Attempt to change a resource which is still in use: duplicate table name: " + name);
			}
			Table created = new Table();
			created.key_schema = (Map) p.get("KeySchema");
			Map hash = created.key_schema == null ? null : (Map) created.key_schema.get("HashKeyElement");
			Map range = hash == null ? null : (Map) created.key_schema.get("RangeKeyElement");
			Map throughput = (Map) p.get("ProvisionedThroughput");
			if (hash == null || hash.get("AttributeType") == null || range != null && range.get("AttributeType") == null
					|| throughput == null || throughput.get("ReadCapacityUnits") == null || throughput.get("WriteCapacityUnits") == null) {
				throw invalid("The table needs a hash key with its name and type, and read and write units");
			}
			created.hash = (String) hash.get("AttributeName");
			created.hash_type = (String) hash.get("AttributeType");
			if (range != null) {
				created.range = (String) range.get("AttributeName");
				created.range_type = (String) range.get("AttributeType");
			}
			created.reads = ((Number) throughput.get("ReadCapacityUnits")).longValue();
			created.writes = ((Number) throughput.get("WriteCapacityUnits")).longValue();
			tables.put(name, created);
			// CreateTable here answers ACTIVE and the table takes items at once, where the real
			// DynamoDB answers CREATING and turns the table ACTIVE only later.
			return Map.of("TableDescription", describe(name, created, "ACTIVE"));
		case "DescribeTable":
			return Map.of("Table", describe(name, table(name), "ACTIVE"));
		case "ListTables":
			return Map.of("TableNames", new ArrayList<>(tables.keySet()));
		case "UpdateTable":
			Table updated = table(name);
			Map<String, Number> units = (Map) p.get("ProvisionedThroughput");
			long now = System.currentTimeMillis() / 1000;
			long reads = units.containsKey("ReadCapacityUnits") ? units.get("ReadCapacityUnits").longValue() : updated.reads;
			long writes = units.containsKey("WriteCapacityUnits") ? units.get("WriteCapacityUnits").longValue() : updated.writes;
			if (reads > updated.reads || writes > updated.writes) {
				updated.increased = now;
			}
			if (reads < updated.reads || writes < updated.writes) {
				updated.decreased = now;
			}
			updated.reads = reads;
			updated.writes = writes;
			// The new units apply at once while the answer says UPDATING; the real service stays
			// UPDATING for a while and refuses an update that changes neither unit.
			return Map.of("TableDescription", describe(name, updated, "UPDATING"));
		case "DeleteTable":
			Table deleted = table(name);
			// The table is gone at once, though the answer says DELETING; the real service goes on
			// describing a deleting table for a while.
			tables.remove(name);
			return Map.of("TableDescription", describe(name, deleted, "DELETING"));
		case "PutItem":
			Table into = table(name);
			Map<String, Object> item = new LinkedHashMap<>();
			for (Map.Entry<String, Object> at : ((Map<String, Object>) p.get("Item")).entrySet()) {
				item.put(at.getKey(), norm(at.getValue()));
			}
			List<Object> key = key(into, item.get(into.hash), into.range == null ? null : item.get(into.range));
			expect(into.items.get(key), (Map) p.get("Expected"));
			into.items.put(key, item);
			// Capacity is a fixed 1.0 whatever the item's size, where the real service counts
			// units by item size.
			return Map.of("ConsumedCapacityUnits", 1.0);
		case "GetItem":
			Table from = table(name);
			Map<String, Object> found = from.items.get(key(from, (Map) p.get("Key")));
			// ConsistentRead is ignored and a read always costs 0.5; the real service charges a
			// consistent read twice an eventually consistent one and counts by item size.
			return found == null ? Map.of("ConsumedCapacityUnits", 0.5)
					: Map.of("Item", project(found, (List) p.get("AttributesToGet")), "ConsumedCapacityUnits", 0.5);
		case "UpdateItem":
			update(table(name), p);
			return Map.of("ConsumedCapacityUnits", 1.0);
		case "DeleteItem":
			Table of = table(name);
			of.items.remove(key(of, (Map) p.get("Key")));
			return Map.of("ConsumedCapacityUnits", 1.0);
		case "Query":
			Table queried = table(name);
			if (p.get("HashKeyValue") == null) {
				throw invalid("HashKeyValue is required");
			}
			Object hash_value = norm(p.get("HashKeyValue"));
			Map<String, Object> condition = check((Map) p.get("RangeKeyCondition"));
			List<Map<String, Object>> matching = new ArrayList<>();
			for (Map<String, Object> it : sorted(queried)) {
				if (hash_value.equals(it.get(queried.hash)) && (condition == null || holds(it.get(queried.range), condition))) {
					matching.add(it);
				}
			}
			if (Boolean.FALSE.equals(p.get("ScanIndexForward"))) {
				Collections.reverse(matching);
			}
			return page(queried, matching, Map.of(), p);
		case "Scan":
			Table scanned = table(name);
			Map<String, Map<String, Object>> filter = p.get("ScanFilter") == null ? Map.of() : (Map) p.get("ScanFilter");
			for (Map<String, Object> cond : filter.values()) {
				check(cond);
			}
			return page(scanned, sorted(scanned), filter, p);
		default:
			throw new Fault("UnknownOperationException", "Unknown operation " + operation);
		}
	}

	private Table table(String name) throws Fault {
		Table table = tables.get(name);
		if (table == null) {
			throw new Fault("ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
		}
		return table;
	}

	private static Map<String, Object> describe(String name, Table t, String status) {
		Map<String, Object> throughput = new LinkedHashMap<>();
		throughput.put("ReadCapacityUnits", t.reads);
		throughput.put("WriteCapacityUnits", t.writes);
		if (t.increased != null) {
			throughput.put("LastIncreaseDateTime", t.increased);
		}
		if (t.decreased != null) {
			throughput.put("LastDecreaseDateTime", t.decreased);
		}
		long bytes = 0;
		for (Map<String, Object> item : t.items.values()) {
			for (Map.Entry<String, Object> at : item.entrySet()) {
				bytes += at.getKey().getBytes(UTF_8).length;
				Object value = ((Map) at.getValue()).values().iterator().next();
				for (Object v : value instanceof List ? (List) value : List.of(value)) {
					bytes += v.toString().getBytes(UTF_8).length;
				}
			}
		}
		Map<String, Object> table = new LinkedHashMap<>();
		table.put("TableName", name);
		table.put("KeySchema", t.key_schema);
		table.put("ProvisionedThroughput", throughput);
		table.put("TableStatus", status);
		table.put("CreationDateTime", t.created);
		table.put("ItemCount", t.items.size());
		table.put("TableSizeBytes", bytes);
		return table;
	}

	/** The one type of an attribute value: S, N, SS or NS. */
	private static String type(Object value) {
		return (String) ((Map) value).keySet().iterator().next();
	}

	private static List<Object> list(Object set) {
		return (List) ((Map) set).get(type(set));
	}

	private static String number(String n) throws Fault {
		try {
			return new BigDecimal(n).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			throw invalid("The parameter cannot be converted to a numeric value: " + n);
		}
	}

	/** Checks an attribute value and writes its numbers the way they are stored, 4.0 as 4. */
	private static Object norm(Object value) throws Fault {
		if (!(value instanceof Map) || ((Map) value).size() != 1 || !Set.of("S", "N", "SS", "NS").contains(type(value))) {
			throw invalid("An attribute value needs exactly one of S, N, SS and NS");
		}
		String type = type(value);
		if (type.equals("N")) {
			return Map.of("N", number((String) ((Map) value).get("N")));
		}
		if (type.length() == 2) {
			Set<Object> members = new LinkedHashSet<>();
			for (Object member : list(value)) {
				members.add(type.equals("NS") ? number((String) member) : member);
			}
			return Map.of(type, new ArrayList<>(members));
		}
		return value;
	}

	private static List<Object> key(Table t, Map<String, Object> key) throws Fault {
		return key(t, key == null ? null : key.get("HashKeyElement"), key == null ? null : key.get("RangeKeyElement"));
	}

	private static List<Object> key(Table t, Object hash, Object range) throws Fault {
		if (hash == null || !type(norm(hash)).equals(t.hash_type) || (range == null) != (t.range == null)
				|| range != null && !type(norm(range)).equals(t.range_type)) {
			throw invalid("The provided key element does not match the schema");
		}
		return Arrays.asList(norm(hash), range == null ? null : norm(range));
	}

	private static void expect(Map<String, Object> item, Map<String, Map<String, Object>> expected) throws Fault {
		if (expected == null) {
			return;
		}
		for (Map.Entry<String, Map<String, Object>> e : expected.entrySet()) {
			Object have = item == null ? null : item.get(e.getKey());
			Object want = e.getValue().get("Value");
			boolean holds = Boolean.FALSE.equals(e.getValue().get("Exists")) ? have == null
					: have != null && (want == null || norm(want).equals(have));
			if (!holds) {
				throw new Fault("ConditionalCheckFailedException", "The conditional request failed");
			}
		}
	}

	private static Map<String, Object> project(Map<String, Object> item, List<String> names) {
		if (names == null) {
			return item;
		}
		Map<String, Object> some = new LinkedHashMap<>(item);
		some.keySet().retainAll(names);
		return some;
	}

	private static void update(Table t, Map<String, Object> p) throws Fault {
		List<Object> key = key(t, (Map) p.get("Key"));
		Map<String, Object> item = t.items.get(key);
		if (item == null) {
			item = new LinkedHashMap<>();
			item.put(t.hash, key.get(0));
			if (t.range != null) {
				item.put(t.range, key.get(1));
			}
		}
		Map<String, Map<String, Object>> updates = (Map) p.get("AttributeUpdates");
		for (Map.Entry<String, Map<String, Object>> u : updates.entrySet()) {
			String name = u.getKey(), action = String.valueOf(u.getValue().getOrDefault("Action", "PUT"));
			Object value = u.getValue().get("Value") == null ? null : norm(u.getValue().get("Value"));
			Object old = item.get(name);
			if (name.equals(t.hash) || name.equals(t.range)) {
				throw invalid("Cannot update attribute " + name + ". This attribute is part of the key");
			}
			if (action.equals("PUT") && value != null) {
				item.put(name, value);
			} else if (action.equals("ADD") && value != null && !type(value).equals("S")
					&& (old == null || type(old).equals(type(value)))) {
				if (old == null) {
					item.put(name, value);
				} else if (type(value).equals("N")) {
					BigDecimal sum = new BigDecimal((String) ((Map) old).get("N")).add(new BigDecimal((String) ((Map) value).get("N")));
					item.put(name, Map.of("N", number(sum.toString())));
				} else {
					Set<Object> all = new LinkedHashSet<>(list(old));
					all.addAll(list(value));
					item.put(name, Map.of(type(value), new ArrayList<>(all)));
				}
			} else if (action.equals("DELETE") && value == null) {
				item.remove(name);
			} else if (action.equals("DELETE") && type(value).length() == 2 && (old == null || type(old).equals(type(value)))) {
				List<Object> rest = old == null ? List.of() : new ArrayList<>(list(old));
				rest.removeAll(list(value));
				if (rest.isEmpty()) {
					item.remove(name);
				} else {
					item.put(name, Map.of(type(value), rest));
				}
			} else {
				throw invalid("Action " + action + " does not fit the value of attribute " + name);
			}
		}
		t.items.put(key, item);
	}

	private static List<Map<String, Object>> sorted(Table t) {
		List<Map<String, Object>> all = new ArrayList<>(t.items.values());
		all.sort((a, b) -> {
			int c = compare(a.get(t.hash), b.get(t.hash));
			return c != 0 || t.range == null ? c : compare(a.get(t.range), b.get(t.range));
		});
		return all;
	}

	/** Numbers as numbers, strings as strings; null when the two are not of one such type. */
	private static Integer compare(Object a, Object b) {
		Map x = (Map) a, y = (Map) b;
		if (x.get("N") != null && y.get("N") != null) {
			return new BigDecimal((String) x.get("N")).compareTo(new BigDecimal((String) y.get("N")));
		}
		if (x.get("S") != null && y.get("S") != null) {
			return ((String) x.get("S")).compareTo((String) y.get("S"));
		}
		return null;
	}

	/** Checks a condition's operator and values, and stores the values in their stored form. */
	private static Map<String, Object> check(Map<String, Object> cond) throws Fault {
		if (cond == null) {
			return null;
		}
		Object op = cond.get("ComparisonOperator");
		List<Object> values = (List) cond.get("AttributeValueList");
		if (!OPERATORS.contains(op) || values == null || values.size() != ("BETWEEN".equals(op) ? 2 : 1)) {
			throw invalid("Unsupported comparison operator " + op + " or wrong number of values");
		}
		List<Object> stored = new ArrayList<>();
		for (Object v : values) {
			stored.add(norm(v));
		}
		cond.put("AttributeValueList", stored);
		return cond;
	}

	private static boolean holds(Object value, Map<String, Object> cond) {
		if (value == null) {
			return false;
		}
		List<Object> values = (List) cond.get("AttributeValueList");
		Integer c = compare(value, values.get(0));
		switch ((String) cond.get("ComparisonOperator")) {
		case "EQ": return c != null && c == 0;
		case "NE": return c == null || c != 0;
		case "LT": return c != null && c < 0;
		case "LE": return c != null && c <= 0;
		case "GT": return c != null && c > 0;
		case "GE": return c != null && c >= 0;
		case "BEGINS_WITH":
			Object s = ((Map) value).get("S"), prefix = ((Map) values.get(0)).get("S");
			return s != null && prefix != null && ((String) s).startsWith((String) prefix);
		default:
			Integer d = compare(value, values.get(1));
			return c != null && d != null && c >= 0 && d <= 0;
		}
	}

	/** One page of items after ExclusiveStartKey: Limit counts the items evaluated, the filter picks. */
	private static Map<String, Object> page(Table t, List<Map<String, Object>> items, Map<String, Map<String, Object>> filter,
			Map<String, Object> p) throws Fault {
		int from = 0;
		if (p.get("ExclusiveStartKey") != null) {
			List<Object> start = key(t, (Map) p.get("ExclusiveStartKey"));
			while (from < items.size() && !start.equals(Arrays.asList(items.get(from).get(t.hash), t.range == null ? null : items.get(from).get(t.range)))) {
				from++;
			}
			from++;
		}
		Number limit = (Number) p.get("Limit");
		if (limit != null && limit.intValue() < 1) {
			throw invalid("Limit must be at least 1");
		}
		List<Map<String, Object>> out = new ArrayList<>();
		int i = from;
		// Only Limit ends a page here; the real Query and Scan also stop after 1 MB of data and
		// return LastEvaluatedKey there.
		for (; i < items.size() && (limit == null || i - from < limit.intValue()); i++) {
			boolean picked = true;
			for (Map.Entry<String, Map<String, Object>> f : filter.entrySet()) {
				picked &= holds(items.get(i).get(f.getKey()), f.getValue());
			}
			if (picked) {
				out.add(project(items.get(i), (List) p.get("AttributesToGet")));
			}
		}
		Map<String, Object> result = new LinkedHashMap<>();
		if (i < items.size()) {
			Map<String, Object> last = items.get(i - 1), key = new LinkedHashMap<>();
			key.put("HashKeyElement", last.get(t.hash));
			if (t.range != null) {
				key.put("RangeKeyElement", last.get(t.range));
			}
			result.put("LastEvaluatedKey", key);
		}
		result.put("Count", out.size());
		if (!Boolean.TRUE.equals(p.get("Count"))) {
			result.put("Items", out);
		}
		result.put("ScannedCount", Math.max(0, Math.min(i, items.size()) - from));
		result.put("ConsumedCapacityUnits", 1.0);
		return result;
	}
}
