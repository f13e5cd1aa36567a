/*
 * Exercises the DynamoDB service object against the in-memory stub. start points the DynamoDB
 * client at the stub's address once, and each test's script then reaches the stub through
 * AWSManager, so the tests rely on that endpoint staying on the client that later scripts get.
 * Tables, items, query and scan are driven from scripts, while the last test calls the Java object
 * directly to reach its argument checks. The stub keeps its tables for the whole class, so each
 * test works on a table name of its own, t1 to t5.
 */
package com.zaltazo.aws_script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.amazonaws.services.dynamodb.model.ConditionalCheckFailedException;
import com.zaltazo.aws_script.objects.DynamoDB;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Stubs;

public class DynamoDBTest {

	/**
	 * Key schema of a string hash key h and a numeric range key r, put into a script's createTable
	 * call through formatted.
	 */
	private static final String KEYS = "{hashKeyName: 'h', hashKeyType: 'S', rangeKeyName: 'r', rangeKeyType: 'N', readUnits: 5, writeUnits: 5}";

	@BeforeClass
	public static void start() throws Exception {
		Awsjs.script("AWSManager.getInstance('DynamoDB').getDB().setEndpoint('" + Stubs.startDynamoDB(0) + "')");
	}

	@AfterClass
	public static void stop() throws Exception {
		Stubs.stop();
	}

	@Test
	public void tables() throws Exception {
		// After one put of {h: 'k', v: 'abc'} the stub sizes the table by the bytes of attribute
		// names and values, 1 + 1 + 1 + 3 = 6; raising readUnits from 1 to 3 keeps writeUnits at 2
		// and sets lastIncreaseDateTime.
		assertEquals("t1 1 2 0 true\n3 2 1 6 true\nfalse\n", Awsjs.script("""
				var db = AWSManager.getInstance('DynamoDB');
				db.createTable('t1', {hashKeyName: 'h', hashKeyType: 'S', readUnits: 1, writeUnits: 2});
				var d = db.describeTable('t1');
				println(d.get('tableName'), ' ', d.get('readUnits'), ' ', d.get('writeUnits'), ' ', d.get('itemCount'), ' ', db.listTables().contains('t1'));
				db.putItem('t1', {h: 'k', v: 'abc'});
				db.updateTable('t1', {readUnits: 3});
				d = db.describeTable('t1');
				println(d.get('readUnits'), ' ', d.get('writeUnits'), ' ', d.get('itemCount'), ' ', d.get('tableSizeBytes'), ' ', d.get('lastIncreaseDateTime') != null);
				db.deleteTable('t1');
				println(db.listTables().contains('t1'));
				"""));
	}

	@Test
	public void items() throws Exception {
		// The range key is i + 1 = 4; ADD turns n 2.5 into 3.5 and ns [1, 2] into [1, 2, 3],
		// DELETE takes p out of ss and leaves [q], and the put conditioned on s being 'z'
		// succeeds, so s ends as 'w'; attributesToGet ['s'] returns only {s=x}, and getItem after
		// deleteItem prints null.
		assertEquals("4 2.5 x [p, q] [1, 2]\n{s=x}\n4 3.5 z [q] [1, 2, 3]\nw\nnull\n", Awsjs.script("""
				var db = AWSManager.getInstance('DynamoDB'), i = 3, key = {hashKey: 'a', rangeKey: 4};
				db.createTable('t2', %s);
				db.putItem('t2', {h: 'a', r: i + 1, n: 2.5, s: 'x', ss: ['p', 'q'], ns: [1, 2]});
				function show(it) { return [it.get('r'), it.get('n'), it.get('s'), it.get('ss'), it.get('ns')].join(' '); }
				println(show(db.getItem('t2', {hashKey: 'a', rangeKey: 4, consistentRead: true})));
				println(db.getItem('t2', {hashKey: 'a', rangeKey: 4, attributesToGet: ['s']}));
				db.updateItem('t2', key, {s: 'z'});
				db.updateItem('t2', key, {n: 1, ns: [3]}, 'ADD');
				db.updateItem('t2', key, {ss: ['p']}, 'DELETE');
				println(show(db.getItem('t2', key)));
				db.putItem('t2', {h: 'a', r: 4, s: 'w'}, {s: 'z'});
				println(db.getItem('t2', key).get('s'));
				db.deleteItem('t2', key);
				println(db.getItem('t2', key));
				""".formatted(KEYS)));
	}

	@Test
	public void query() throws Exception {
		// Of the hash key 'a' rows 10 to 40, GE 20 read backwards gives 40,30,20, and the 'b' row
		// never counts; with limit 1 each page holds one item and hands its lastKey to
		// exclusiveKeys, and the fourth page comes back without lastKey, which ends the loop.
		assertEquals("40,30,20\n4\n10|20|30|40\n", Awsjs.script("""
				var db = AWSManager.getInstance('DynamoDB');
				db.createTable('t3', %s);
				for (var i = 1; i <= 4; i++) db.putItem('t3', {h: 'a', r: i * 10});
				db.putItem('t3', {h: 'b', r: 10});
				function rs(items) { var r = []; while (items.hasMore()) r.push(items.nextItem().get('r')); return r.join(); }
				println(rs(db.query('t3', {hashKey: 'a', condition: {comparisonOperator: 'GE', valuesToCompare: 20}, scanIndexForward: false}).get('items')));
				println(db.query('t3', {hashKey: 'a', returnCountOnly: true}).get('count'));
				var pages = [], q = {hashKey: 'a', limit: 1};
				do {
					var res = db.query('t3', q);
					pages.push(rs(res.get('items')));
					q.exclusiveKeys = res.get('lastKey');
				} while (q.exclusiveKeys != null);
				println(pages.join('|'));
				""".formatted(KEYS)));
	}

	@Test
	public void scan() throws Exception {
		// hs sorts the hash keys, so the printed order does not depend on the scan order; the odd
		// filter gives 1,3,5, the two-condition filter keeps h 2 and 4 for a count of 2, and limit
		// 2 splits five items into 1,2|3,4|5.
		assertEquals("1,3,5\n2\n1,2|3,4|5\n", Awsjs.script("""
				var db = AWSManager.getInstance('DynamoDB');
				db.createTable('t4', {hashKeyName: 'h', hashKeyType: 'N', readUnits: 5, writeUnits: 5});
				for (var i = 1; i <= 5; i++) db.putItem('t4', {h: i, c: i % 2 ? 'odd' : 'even'});
				function hs(items) { var r = []; while (items.hasMore()) r.push(items.nextItem().get('h')); return r.sort().join(); }
				println(hs(db.scan('t4', {filter: {attributeName: 'c', comparisonOperator: 'EQ', valuesToCompare: 'odd'}}).get('items')));
				println(db.scan('t4', {returnCountOnly: true, filter: [{attributeName: 'h', comparisonOperator: 'GT', valuesToCompare: 1},
					{attributeName: 'c', comparisonOperator: 'EQ', valuesToCompare: 'even'}]}).get('count'));
				var pages = [], s = {limit: 2};
				do {
					var res = db.scan('t4', s);
					pages.push(hs(res.get('items')));
					s.exclusiveKeys = res.get('lastKey');
				} while (s.exclusiveKeys != null);
				println(pages.join('|'));
				"""));
	}

	@Test
	public void rejectsBadArgumentsAndFailedExpectations() throws Exception {
		// Direct Java calls on the object built with test credentials reach the argument checks
		// without a script.
		DynamoDB db = (DynamoDB) Awsjs.service("DynamoDB");
		// Each of the next five calls lacks something it needs: a hash key, any units, a hashKey,
		// a comparison operator, or the hashKey of the start key.
		assertThrows(IllegalArgumentException.class, () -> db.createTable("x", Map.of("readUnits", 1, "writeUnits", 1)));
		assertThrows(IllegalArgumentException.class, () -> db.updateTable("x", Map.of()));
		assertThrows(IllegalArgumentException.class, () -> db.query("x", Map.of("limit", 1)));
		assertThrows(IllegalArgumentException.class, () -> db.scan("x", Map.of("filter", Map.of("attributeName", "a", "valuesToCompare", "v"))));
		assertThrows(IllegalArgumentException.class, () -> db.scan("x", Map.of("exclusiveKeys", Map.of("rangeKey", 1))));
		db.createTable("t5", Map.of("hashKeyName", "h", "hashKeyType", "S", "readUnits", 1, "writeUnits", 1));
		db.putItem("t5", Map.of("h", "k", "v", "1"));
		// The item holds v '1', so expecting '0' fails the conditional put, and the following read
		// shows the item unchanged.
		assertThrows(ConditionalCheckFailedException.class, () -> db.putItem("t5", Map.of("h", "k", "v", "2"), Map.of("v", "0")));
		assertEquals("1", db.getItem("t5", Map.of("hashKey", "k")).get("v"));
	}
}
