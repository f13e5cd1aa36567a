/*
 * Exercises the SimpleDB service object against the stub server: domains and their counts, single
 * and batch item writes, and select cursors over many items. The endpoint is set once in start;
 * each test makes its own domains, d1 to d5 and empty, since the stub keeps them between tests.
 * The last test calls the Java object directly for its argument checks and an empty select.
 */
package com.zaltazo.aws_script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zaltazo.aws_script.objects.SimpleDB;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Stubs;

public class SimpleDBTest {

	@BeforeClass
	public static void start() throws Exception {
		Awsjs.script("AWSManager.getInstance('SimpleDB').getDB().setEndpoint('" + Stubs.startSimpleDB(0) + "')");
	}

	@AfterClass
	public static void stop() throws Exception {
		Stubs.stop();
	}

	@Test
	public void domains() throws Exception {
		// domainInfo counts two items, the names color and size, three values, 3 + 3 + 4 = 10
		// bytes for red, big and blue, and 2 + 2 = 4 bytes of item names.
		assertEquals("false\ntrue true\n2 2 3 10 4\nfalse\n", Awsjs.script("""
				var db = AWSManager.getInstance('SimpleDB');
				println(db.domainExists('d1'));
				db.createDomain('d1');
				println(db.domainExists('d1'), ' ', db.listDomains().contains('d1'));
				db.putItem('d1', 'i1', {color: 'red', size: 'big'});
				db.putItem('d1', 'i2', {color: 'blue'});
				var info = db.domainInfo('d1');
				println(info.get('itemCount'), ' ', info.get('attributeNameCount'), ' ', info.get('attributeValueCount'), ' ',
					info.get('attributeValuesSizeBytes'), ' ', info.get('itemNamesSizeBytes'));
				db.deleteDomain('d1');
				println(db.domainExists('d1'));
				"""));
	}

	@Test
	public void items() throws Exception {
		// The second putItem replaces color but keeps size and n, and n comes back as the text 3;
		// after deleteItem, getItem gives an empty map.
		assertEquals("green big 3 true false\n{color=green}\nfalse 0\n", Awsjs.script("""
				var db = AWSManager.getInstance('SimpleDB');
				db.createDomain('d2');
				db.putItem('d2', 'i1', {color: 'red', size: 'big', n: 3});
				db.putItem('d2', 'i1', {color: 'green'});
				var it = db.getItem('d2', 'i1');
				println(it.get('color'), ' ', it.get('size'), ' ', it.get('n'), ' ', db.itemExists('d2', 'i1'), ' ', db.itemExists('d2', 'i9'));
				db.deleteAttributes('d2', 'i1', ['size', 'n']);
				println(db.getItem('d2', 'i1'));
				db.deleteItem('d2', 'i1');
				println(db.itemExists('d2', 'i1'), ' ', db.getItem('d2', 'i1').size());
				"""));
	}

	@Test
	public void batches() throws Exception {
		// batchPutItems takes each item name from _itemName; in batchDeleteItems the entry with
		// only a name removes a, while b loses just x and keeps k.
		assertEquals("3\n2 {k=2}\n", Awsjs.script("""
				var db = AWSManager.getInstance('SimpleDB');
				db.createDomain('d3');
				db.batchPutItems('d3', [{_itemName: 'a', k: '1'}, {_itemName: 'b', k: '2', x: 'y'}, {_itemName: 'c', k: '3'}]);
				println(db.domainInfo('d3').get('itemCount'));
				db.batchDeleteItems('d3', [{_itemName: 'a'}, {_itemName: 'b', x: 'y'}]);
				println(db.domainInfo('d3').get('itemCount'), ' ', db.getItem('d3', 'b'));
				"""));
	}

	@Test
	public void selectCursor() throws Exception {
		// k > '1' compares text, so b and c match; select k brings no t, limit 2 stops after a and
		// b, and all 150 items come out of the cursor.
		assertEquals("b:2 t c:3 t\na:1 b:2\n150\n", Awsjs.script("""
				var db = AWSManager.getInstance('SimpleDB');
				db.createDomain('d4');
				db.batchPutItems('d4', [{_itemName: 'a', k: '1', t: 'x'}, {_itemName: 'b', k: '2', t: 'x'}, {_itemName: 'c', k: '3', t: 'x'}]);
				function walk(cur) {
					var r = [];
					while (cur.hasMore()) {
						var item = cur.nextItem();
						r.push(item.get('_itemName') + ':' + item.get('k') + (item.containsKey('t') ? ' t' : ''));
					}
					return r.join(' ');
				}
				println(walk(db.select("select * from `d4` where t = 'x' and k > '1'")));
				println(walk(db.select("select k from d4 limit 2")));
				db.createDomain('d5');
				for (var i = 0, items = []; i < 150; i++) items.push({_itemName: 'i' + i, k: 'v'});
				db.batchPutItems('d5', items);
				println(walk(db.select('select * from d5')).split(' ').length);
				"""));
	}

	@Test
	public void rejectsMissingNamesAndEmptySelects() throws Exception {
		SimpleDB db = (SimpleDB) Awsjs.service("SimpleDB");
		assertThrows(IllegalArgumentException.class, () -> db.putItem(null, "i", Map.of("k", "v")));
		assertThrows(IllegalArgumentException.class, () -> db.getItem("d", null));
		assertThrows(IllegalArgumentException.class, () -> db.deleteAttributes("d", "i", null));
		// An item without _itemName is refused with exactly this message.
		assertEquals("need to have item name under \"_itemName\"", assertThrows(IllegalArgumentException.class,
				() -> db.batchPutItems("d", List.of(Map.of("k", "v")))).getMessage());
		db.createDomain("empty");
		// A select that matches nothing gives a cursor whose hasMore is false and whose nextItem
		// is null.
		SimpleDB.InternalSelectResult none = db.select("select * from empty where k = 'v'");
		assertFalse(none.hasMore());
		assertNull(none.nextItem());
	}
}
