/*
 * SimpleDB stand-in for tests and tries on this machine: a small in-memory server for the
 * actions that awsjs's SimpleDB wrapper sends (API 2009-04-15, query protocol; signatures are
 * not checked). Its select is plain:
 *   select * | attr, attr from domain [where attr op 'value' [and ...]] [limit n]
 * with op one of = != < <= > >= (string order); anything else answers InvalidQueryExpression.
 * Without a limit it answers 100 items a page, and a NextToken where more are left.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Stubs.Fault;

/**
 * Serves SimpleDB requests from one in-memory map of domains. handle decodes the form and query
 * parameters, and act dispatches on Action to the store, metadata, attribute and select helpers.
 * The result, or a Fault, is then wrapped in the service's XML envelope.
 */
public class SimpleDBStub {

	private static final Pattern SELECT = Pattern.compile(
			"(?i)\\s*select\\s+(\\*|[\\w.-]+(?:\\s*,\\s*[\\w.-]+)*)\\s+from\\s+(`[^`]+`|[\\w.-]+)");
	private static final Pattern CONDITION = Pattern.compile(
			"(?i)\\s+(where|and)\\s+([\\w.-]+|`[^`]+`)\\s*(=|!=|<=|>=|<|>)\\s*'((?:[^']|'')*)'");
	private static final Pattern LIMIT = Pattern.compile("(?i)(?:\\s+limit\\s+(\\d+))?\\s*");

	/** domain name to item name to attribute name to values */
	private final Map<String, Map<String, Map<String, Set<String>>>> domains = new TreeMap<>();

	void handle(HttpExchange ex) throws IOException {
		String form = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		if (ex.getRequestURI().getRawQuery() != null) {
			form += "&" + ex.getRequestURI().getRawQuery();
		}
		Map<String, String> p = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		String action = p.get("Action"), body;
		int status = 200;
		try {
			String result = act(action, p);
			// BoxUsage is the same fixed figure in every answer, whereas SimpleDB reports what
			// each request actually cost.
			body = "<" + action + "Response xmlns=\"http://sdb.amazonaws.com/doc/2009-04-15/\"><" + action + "Result>"
					+ result + "</" + action + "Result><ResponseMetadata><RequestId>" + UUID.randomUUID()
					+ "</RequestId><BoxUsage>0.0000219907</BoxUsage></ResponseMetadata></" + action + "Response>";
		} catch (Fault f) {
			status = 400;
			body = "<Response><Errors><Error><Code>" + f.code + "</Code><Message>" + esc(f.getMessage())
					+ "</Message></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>";
		}
		byte[] bytes = ("<?xml version=\"1.0\"?>\n" + body).getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String act(String action, Map<String, String> p) throws Fault {
		String item_name = p.get("ItemName");
		switch (String.valueOf(action)) {
		case "ListDomains":
			StringBuilder names = new StringBuilder();
			for (String name : domains.keySet()) {
				names.append("<DomainName>").append(esc(name)).append("</DomainName>");
			}
			return names.toString();
		case "CreateDomain":
			domains.putIfAbsent(p.get("DomainName"), new LinkedHashMap<>());
			return "";
		case "DeleteDomain":
			domains.remove(p.get("DomainName"));
			return "";
		case "DomainMetadata":
			return metadata(domain(p));
		case "PutAttributes":
			// This stub ignores Expected.n conditions here and in DeleteAttributes, while SimpleDB
			// checks them and answers ConditionalCheckFailed when one does not hold.
			put(domain(p), item_name, p, "Attribute.");
			return "";
		case "BatchPutAttributes":
		case "BatchDeleteAttributes":
			Map<String, Map<String, Set<String>>> batch = domain(p);
			for (int i = 1; p.containsKey("Item." + i + ".ItemName"); i++) {
				if (action.equals("BatchPutAttributes")) {
					put(batch, p.get("Item." + i + ".ItemName"), p, "Item." + i + ".Attribute.");
				} else {
					delete(batch, p.get("Item." + i + ".ItemName"), p, "Item." + i + ".Attribute.");
				}
			}
			return "";
		case "DeleteAttributes":
			delete(domain(p), item_name, p, "Attribute.");
			return "";
		case "GetAttributes":
			Set<String> wanted = new HashSet<>();
			for (int i = 1; p.containsKey("AttributeName." + i); i++) {
				wanted.add(p.get("AttributeName." + i));
			}
			return attributes(domain(p).get(item_name), wanted.isEmpty() ? null : wanted);
		case "Select":
			return select(p.get("SelectExpression"), p.get("NextToken"));
		default:
			throw new Fault("InvalidAction", "The action " + action + " is not valid for this web service.");
		}
	}

	private Map<String, Map<String, Set<String>>> domain(Map<String, String> p) throws Fault {
		Map<String, Map<String, Set<String>>> domain = domains.get(p.get("DomainName"));
		if (domain == null) {
			throw new Fault("NoSuchDomain", "The specified domain does not exist.");
		}
		return domain;
	}

	private static String metadata(Map<String, Map<String, Set<String>>> domain) {
		Set<String> names = new HashSet<>();
		long item_bytes = 0, name_bytes = 0, values = 0, value_bytes = 0;
		for (Map.Entry<String, Map<String, Set<String>>> item : domain.entrySet()) {
			item_bytes += item.getKey().getBytes(UTF_8).length;
			for (Map.Entry<String, Set<String>> at : item.getValue().entrySet()) {
				if (names.add(at.getKey())) {
					name_bytes += at.getKey().getBytes(UTF_8).length;
				}
				for (String value : at.getValue()) {
					values++;
					value_bytes += value.getBytes(UTF_8).length;
				}
			}
		}
		return "<ItemCount>" + domain.size() + "</ItemCount><ItemNamesSizeBytes>" + item_bytes
				+ "</ItemNamesSizeBytes><AttributeNameCount>" + names.size() + "</AttributeNameCount><AttributeNamesSizeBytes>"
				+ name_bytes + "</AttributeNamesSizeBytes><AttributeValueCount>" + values
				+ "</AttributeValueCount><AttributeValuesSizeBytes>" + value_bytes + "</AttributeValuesSizeBytes><Timestamp>"
				+ System.currentTimeMillis() / 1000 + "</Timestamp>";
	}

	/** Adds the numbered attributes under prefix; Replace drops the values stored before. */
	private static void put(Map<String, Map<String, Set<String>>> domain, String item_name, Map<String, String> p, String prefix) {
		Map<String, Set<String>> item = domain.computeIfAbsent(item_name, k -> new LinkedHashMap<>());
		Set<String> replaced = new HashSet<>();
		for (int i = 1; p.containsKey(prefix + i + ".Name"); i++) {
			String name = p.get(prefix + i + ".Name");
			Set<String> values = item.computeIfAbsent(name, k -> new LinkedHashSet<>());
			if ("true".equals(p.get(prefix + i + ".Replace")) && replaced.add(name)) {
				values.clear();
			}
			values.add(p.get(prefix + i + ".Value"));
		}
	}

	/** Deletes the named attributes (only the given value where one is given), or the whole item. */
	private static void delete(Map<String, Map<String, Set<String>>> domain, String item_name, Map<String, String> p, String prefix) {
		Map<String, Set<String>> item = domain.get(item_name);
		if (item == null) {
			return;
		}
		if (!p.containsKey(prefix + "1.Name")) {
			item.clear();
		}
		for (int i = 1; p.containsKey(prefix + i + ".Name"); i++) {
			String name = p.get(prefix + i + ".Name"), value = p.get(prefix + i + ".Value");
			Set<String> values = item.get(name);
			if (values != null && (value == null || values.remove(value) && values.isEmpty())) {
				item.remove(name);
			}
		}
		if (item.isEmpty()) {
			domain.remove(item_name);
		}
	}

	private static String attributes(Map<String, Set<String>> item, Set<String> names) {
		StringBuilder xml = new StringBuilder();
		if (item != null) {
			for (Map.Entry<String, Set<String>> at : item.entrySet()) {
				if (names == null || names.contains(at.getKey())) {
					for (String value : at.getValue()) {
						xml.append("<Attribute><Name>").append(esc(at.getKey())).append("</Name><Value>").append(esc(value))
								.append("</Value></Attribute>");
					}
				}
			}
		}
		return xml.toString();
	}

	private String select(String expression, String token) throws Fault {
		Fault bad = new Fault("InvalidQueryExpression", "The specified query expression syntax is not valid.");
		Matcher m = SELECT.matcher(String.valueOf(expression));
		if (!m.lookingAt()) {
			throw bad;
		}
		Set<String> names = "*".equals(m.group(1)) ? null : new HashSet<>(Arrays.asList(m.group(1).split("\\s*,\\s*")));
		Map<String, Map<String, Set<String>>> domain = domains.get(m.group(2).replace("`", ""));
		List<String[]> conditions = new ArrayList<>();
		Matcher c = CONDITION.matcher(expression);
		for (int pos = m.end(); ; pos = c.end()) {
			c.region(pos, expression.length());
			if (!c.lookingAt()) {
				m = LIMIT.matcher(expression).region(pos, expression.length());
				break;
			}
			if (!c.group(1).equalsIgnoreCase(conditions.isEmpty() ? "where" : "and")) {
				throw bad;
			}
			conditions.add(new String[] { c.group(2).replace("`", ""), c.group(3), c.group(4).replace("''", "'") });
		}
		if (!m.matches()) {
			throw bad;
		}
		if (domain == null) {
			throw new Fault("NoSuchDomain", "The specified domain does not exist.");
		}
		int limit = m.group(1) == null ? 100 : Integer.parseInt(m.group(1));
		// A NextToken that is not a number throws NumberFormatException here, instead of the
		// InvalidNextToken fault SimpleDB answers with.
		int skip = token == null ? 0 : Integer.parseInt(token), matched = 0;
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, Map<String, Set<String>>> item : domain.entrySet()) {
			String attributes = attributes(item.getValue(), names);
			if (matches(item.getValue(), conditions) && !attributes.isEmpty() && matched++ >= skip) {
				if (limit == 0) {
					// Here only a select without a limit gets a NextToken, whereas SimpleDB also
					// returns one when an explicit limit ends the page with items still left.
					if (m.group(1) == null) {
						xml.append("<NextToken>").append(matched - 1).append("</NextToken>");
					}
					break;
				}
				xml.append("<Item><Name>").append(esc(item.getKey())).append("</Name>").append(attributes).append("</Item>");
				limit--;
			}
		}
		return xml.toString();
	}

	/** Every condition holds for at least one value of its attribute. */
	private static boolean matches(Map<String, Set<String>> item, List<String[]> conditions) {
		for (String[] cond : conditions) {
			boolean any = false;
			for (String value : item.getOrDefault(cond[0], Set.of())) {
				int cmp = value.compareTo(cond[2]);
				switch (cond[1]) {
				case "=": any |= cmp == 0; break;
				case "!=": any |= cmp != 0; break;
				case "<": any |= cmp < 0; break;
				case "<=": any |= cmp <= 0; break;
				case ">": any |= cmp > 0; break;
				default: any |= cmp >= 0;
				}
			}
			if (!any) {
				return false;
			}
		}
		return true;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
