/*
 * Exposes the older DynamoDB client, with its hash and range key model, to Rhino scripts. Each
 * method takes a table name and a map of script options, builds the matching SDK request, and
 * returns plain maps, strings and numbers. make_at turns script values into AttributeValue and
 * get_at turns them back. query and scan wrap the returned rows in InternalSelectResult, which
 * converts them one at a time, and report a lastKey map that can be passed back as exclusiveKeys
 * to continue. One client lives in a static field, and every instance shares it.
 */
package com.zaltazo.aws_script.objects;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodb.model.Condition;
import com.amazonaws.services.dynamodb.model.CreateTableRequest;
import com.amazonaws.services.dynamodb.model.DeleteItemRequest;
import com.amazonaws.services.dynamodb.model.DeleteTableRequest;
import com.amazonaws.services.dynamodb.model.DescribeTableRequest;
import com.amazonaws.services.dynamodb.model.DescribeTableResult;
import com.amazonaws.services.dynamodb.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeySchema;
import com.amazonaws.services.dynamodb.model.KeySchemaElement;
import com.amazonaws.services.dynamodb.model.ListTablesResult;
import com.amazonaws.services.dynamodb.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodb.model.ProvisionedThroughputDescription;
import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.amazonaws.services.dynamodb.model.QueryResult;
import com.amazonaws.services.dynamodb.model.ScanRequest;
import com.amazonaws.services.dynamodb.model.ScanResult;
import com.amazonaws.services.dynamodb.model.TableDescription;
import com.amazonaws.services.dynamodb.model.UpdateItemRequest;
import com.amazonaws.services.dynamodb.model.UpdateTableRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.mozilla.javascript.NativeArray;

public class DynamoDB {

	private final static Logger log = Logger.getLogger(DynamoDB.class.getName());
	/**
	 * Set by the first constructor; later instances reuse it and their own credentials go unused.
	 * Every method reaches it through getDB().
	 */
	private static AmazonDynamoDBClient db;
	private static final String ITEM_TAG = "_itemName";

	public DynamoDB(AWSCredentials credentials) {
		if(db==null)
			db = new AmazonDynamoDBClient(credentials);
	}

	public static AmazonDynamoDBClient getDB() {
		return db;
	}

	@SuppressWarnings("unchecked")
	public List listTables() {
		// Returns the names from a single listTables call as the client gives them.
		ListTablesResult tables = getDB().listTables();
		List<String> lst = tables.getTableNames();
		return lst;
	}

	/**
	 * Options read from schema are hashKey, an optional rangeKey, consistentRead and
	 * attributesToGet. The result maps each attribute name to its converted value, or is null when
	 * no item has that key.
	 */
	public Map<String, Object> getItem(String name,Map<String, Object> schema) throws AmazonServiceException, 
	AmazonClientException {
		if(name==null || schema==null)
			throw new IllegalArgumentException();
		Object hash_key = schema.get("hashKey");
		Object range_key = schema.get("rangeKey");
		// consistentRead must be a Boolean when present, and attributesToGet a List; any other
		// type throws ClassCastException here.
		Boolean consistent_read = (Boolean) schema.get("consistentRead");
		List ats2get = (List) schema.get("attributesToGet");
		Key key = new Key();
		// Arrays are not allowed in keys, so only strings and numbers become key values: "u1"
		// becomes S "u1" and 42 becomes N "42".
		AttributeValue hash_at = make_at(hash_key, false);
		key.setHashKeyElement(hash_at);
		if (range_key != null) {
			AttributeValue range_at = make_at(range_key, false);
			key.setRangeKeyElement(range_at);
		}
		GetItemRequest req = new GetItemRequest(name,key);
		if(consistent_read != null)
			req.setConsistentRead(consistent_read);
		if(ats2get != null)
			req.setAttributesToGet(ats2get);
		GetItemResult res = getDB().getItem(req);
		Map<String,AttributeValue> _item = res.getItem();
		if(_item==null)
			return null;
		Map<String, Object> item = new HashMap<String, Object>();
		// Each value passes through get_at, so N "5" comes back as 5 and N "2.5" as 2.5.
		for(String k:_item.keySet()) {
			AttributeValue v = _item.get(k);
			Object o = get_at(v);
			item.put(k,o);
		}
		return item;
	}
	/**
	 * Builds the key the same way as getItem and sends a delete with no expected-value condition.
	 */
	public void deleteItem(String name, Map schema) throws AmazonServiceException,
	AmazonClientException {
		log.fine("deleteItem");
		if (name == null || schema == null)
			throw new IllegalArgumentException();
		Object hash_key = schema.get("hashKey");
		Object range_key = schema.get("rangeKey");
		Key key = new Key();
		AttributeValue hash_at = make_at(hash_key, false);
		key.setHashKeyElement(hash_at);
		if (range_key != null) {
			AttributeValue range_at = make_at(range_key, false);
			key.setRangeKeyElement(range_at);
		}
		getDB().deleteItem(new DeleteItemRequest(name, key));
		return;
	}
	/**
	 * Options are returnCountOnly, attributesToGet, limit, exclusiveKeys and filter. The returned
	 * map holds items, count and lastKey, each only when the response carries it.
	 */
	public Map<String, Object> scan(String name, Map<String, Object> schema) throws AmazonServiceException,
	AmazonClientException {
		if (name == null || schema == null) {
			throw new IllegalArgumentException();
		}
		Boolean count = (Boolean) schema.get("returnCountOnly");
		List ats2get = (List) schema.get("attributesToGet");
		// Any Number is accepted and truncated by intValue, so 10.7 becomes a limit of 10.
		Number limit = (Number) schema.get("limit");
		Map exclusive = (Map) schema.get("exclusiveKeys");
		Object filter = schema.get("filter");
		ScanRequest req = new ScanRequest();
		req.setTableName(name);
		if (ats2get != null)
			req.setAttributesToGet(ats2get);
		if (limit != null)
			req.setLimit(limit.intValue());
		if (count != null)
			req.setCount(count);
		// exclusiveKeys must hold hashKey and may hold rangeKey, the same shape as the lastKey
		// this method returns, so passing a previous lastKey resumes the scan after that key.
		if (exclusive != null) {
			Object exc_hash_key = exclusive.get("hashKey");
			if (exc_hash_key == null)
				throw new IllegalArgumentException();
			Key exclusive_key = new Key();
			AttributeValue exc_hash_at = make_at(exc_hash_key, false);
			exclusive_key.setHashKeyElement(exc_hash_at);
			Object exc_range_key = exclusive.get("rangeKey");
			if (exc_range_key != null) {
				AttributeValue exc_range_at = make_at(exc_range_key, false);
				exclusive_key.setRangeKeyElement(exc_range_at);
			}
			req.setExclusiveStartKey(exclusive_key);
		}
		// A filter is one condition map or a script array of them. Each needs comparisonOperator,
		// valuesToCompare and attributeName, or an IllegalArgumentException is thrown. If two
		// entries name the same attribute, the later one replaces the earlier.
		if (filter != null) {
			Map<String, Condition> scan_filter = new HashMap<String, Condition>();
			if (filter instanceof NativeArray) {
				// Relies on Rhino's NativeArray implementing List; each element must be usable as
				// a Map or the get calls below fail.
				List<Map<String, Object>> lst = (List) filter;
				for (Map<String, Object> fil : lst) {
					String comparison_operator = (String) fil.get("comparisonOperator");
					Object values2compare = fil.get("valuesToCompare");
					String at_name = (String) fil.get("attributeName");
					if (comparison_operator == null || values2compare == null || at_name == null)
						throw new IllegalArgumentException();
					Condition cond = make_cond(values2compare, comparison_operator);
					scan_filter.put(at_name, cond);
				}
			} else {
				Map _filter = (Map) filter;
				String comparison_operator = (String) _filter.get("comparisonOperator");
				Object values2compare = _filter.get("valuesToCompare");
				String at_name = (String) _filter.get("attributeName");
				if (comparison_operator == null || values2compare == null || at_name == null)
					throw new IllegalArgumentException();
				Condition cond = make_cond(values2compare, comparison_operator);
				scan_filter.put(at_name, cond);
			}
			req.setScanFilter(scan_filter);
		}
		ScanResult res = getDB().scan(req);
		List<Map<String, AttributeValue>> items = res.getItems();
		Map<String, Object> ret = new HashMap<String, Object>();
		if (items != null) {
			// The rows are not converted here; InternalSelectResult converts each one when the
			// script asks for it.
			ret.put("items", new InternalSelectResult(items));
		}
		Integer cnt = res.getCount();
		if (cnt != null) {
			ret.put("count", cnt);
		}
		// Present only when the service stopped before the end of the table. The rebuilt map uses
		// the hashKey and rangeKey names that exclusiveKeys expects.
		Key last_key = res.getLastEvaluatedKey();
		if (last_key != null) {
			Map<String, Object> tmp = new HashMap<String, Object>();
			AttributeValue el = last_key.getHashKeyElement();
			Object o = get_at(el);
			tmp.put("hashKey", o);
			el = last_key.getRangeKeyElement();
			if (el != null) {
				o = get_at(el);
				tmp.put("rangeKey", o);
			}
			ret.put("lastKey", tmp);
		}
		return ret;
	}

	/**
	 * The operator string is passed through unchanged. A script array gives one value per element,
	 * so BETWEEN with [1, 10] sends N "1" and N "10"; any other value becomes a one-element list.
	 * Elements use make_at without arrays.
	 */
	private static Condition make_cond(Object val, String operator) {
		Condition cond = new Condition();
		cond.setComparisonOperator(operator);
		if (val instanceof NativeArray) {
			ArrayList<AttributeValue> ar = new ArrayList<AttributeValue>();
			List tmp = (List) val;
			for (Object o : tmp) {
				ar.add(make_at(o, false));
			}
			cond.setAttributeValueList(ar);
		} else
			cond.withAttributeValueList(new AttributeValue[] { make_at(val,
					false) });
		return cond;
	}
	/**
	 * Needs hashKey. The optional keys are condition, consistentRead, returnCountOnly,
	 * scanIndexForward, attributesToGet, limit and exclusiveKeys. Returns the same items, count
	 * and lastKey map as scan.
	 */
	public Map<String, Object> query(String name,
			Map<String, Object> schema) throws AmazonServiceException,
			AmazonClientException {
		if (name == null || schema == null)
			throw new IllegalArgumentException();
		Object hash_key = schema.get("hashKey");
		Boolean consistent_read = (Boolean) schema.get("consistentRead");
		Boolean count = (Boolean) schema.get("returnCountOnly");
		Boolean scan_index_forward = (Boolean) schema.get("scanIndexForward");
		List ats2get = (List) schema.get("attributesToGet");
		Number limit = (Number) schema.get("limit");
		Map exclusive = (Map) schema.get("exclusiveKeys");
		Map condition = (Map) schema.get("condition");
		if (hash_key == null)
			throw new IllegalArgumentException();
		QueryRequest req = new QueryRequest();
		req.setTableName(name);
		if (consistent_read != null)
			req.setConsistentRead(consistent_read);
		if (ats2get != null)
			req.setAttributesToGet(ats2get);
		if (limit != null)
			req.setLimit(limit.intValue());
		if (count != null)
			req.setCount(count);
		// False asks the service for rows in descending range key order.
		if (scan_index_forward != null)
			req.setScanIndexForward(scan_index_forward);
		AttributeValue hash_at = make_at(hash_key, false);
		req.setHashKeyValue(hash_at);
		// The condition applies to the range key, so it takes no attributeName. Only
		// comparisonOperator and valuesToCompare are required.
		if (condition != null) {
			String comparison_operator = (String) condition
					.get("comparisonOperator");
			Object values2compare = condition.get("valuesToCompare");
			if (comparison_operator == null || values2compare == null)
				throw new IllegalArgumentException();
			Condition cond = make_cond(values2compare, comparison_operator);
			req.setRangeKeyCondition(cond);
		}
		// Same shape as in scan; a previous lastKey continues the query from where it stopped.
		if (exclusive != null) {
			Object exc_hash_key = exclusive.get("hashKey");
			if (exc_hash_key == null)
				throw new IllegalArgumentException();
			Key exclusive_key = new Key();
			AttributeValue exc_hash_at = make_at(exc_hash_key, false);
			exclusive_key.setHashKeyElement(exc_hash_at);
			Object exc_range_key = exclusive.get("rangeKey");
			if (exc_range_key != null) {
				AttributeValue exc_range_at = make_at(exc_range_key, false);
				exclusive_key.setRangeKeyElement(exc_range_at);
			}
			req.setExclusiveStartKey(exclusive_key);
		}
		QueryResult res = getDB().query(req);
		List<Map<String, AttributeValue>> items = res.getItems();
		Map<String, Object> ret = new HashMap<String, Object>();
		if (items != null) {
			ret.put("items", new InternalSelectResult(items));
		}
		Integer cnt = res.getCount();
		if (cnt != null) {
			ret.put("count", cnt);
		}
		Key last_key = res.getLastEvaluatedKey();
		if (last_key != null) {
			Map<String, Object> tmp = new HashMap<String, Object>();
			AttributeValue el = last_key.getHashKeyElement();
			Object o = get_at(el);
			tmp.put("hashKey", o);
			el = last_key.getRangeKeyElement();
			if (el != null) {
				o = get_at(el);
				tmp.put("rangeKey", o);
			}
			ret.put("lastKey", tmp);
		}
		return ret;
	}
	/**
	 * Forward-only cursor over one page of rows. Scripts loop while hasMore() and call nextItem(),
	 * which converts a single row with get_at.
	 */
	public static class InternalSelectResult{
		List<Map<String,AttributeValue>> query_items;
		/**
		 * n is the index of the next row to return; size is fixed at construction.
		 */
		int n,size;
		public InternalSelectResult(List<Map<String,AttributeValue>> query_items){
			this.query_items = query_items;
			n=0;
			// query_items must not be null; query and scan build this only when the response has
			// items.
			size = query_items.size();
			log.fine("InternalSelectResult:"+size);
		}
		public boolean hasMore(){
			return n<size;
		}
		public Map<String,Object> nextItem(){
			// Past the last row it returns null rather than throwing.
			if(n >= query_items.size()){
				return null;
			}
			Map<String,Object> item = new HashMap<String,Object>();
			Map<String,AttributeValue> it = query_items.get(n);
			for(String s:it.keySet()){
				item.put(s,get_at(it.get(s)));
			}
			// Advanced only after the row is converted, so a failing conversion leaves the cursor
			// on the same row.
			n++;
			return item;
		}
	}

	/**
	 * Checks S, N, SS and NS in that order and returns the first one set; a value with none of the
	 * four returns null.
	 */
	private static Object get_at(AttributeValue at) {
		Object o;
		if ((o = at.getS()) != null)
			return o;
		if ((o = at.getN()) != null) {
			// The number string is parsed as a double and returned as Integer when it equals its
			// int cast. "3" and "3.0" give 3, and "2.5" gives 2.5. "3000000000" gives 3.0E9,
			// because the int cast clamps and no longer matches.
			double d = Double.parseDouble((String) o);
			return d == (int) d ? (Object) (int) d : (Object) d;
		}
		// Sets come back as lists of strings; NS elements are not parsed into numbers.
		if ((o = at.getSS()) != null)
			return o;
		if ((o = at.getNS()) != null)
			return o;
		return null;
	}

	/**
	 * String becomes S and Number becomes N. A script array becomes NS or SS only when
	 * include_array is true. Any other value, including null, yields an AttributeValue with
	 * nothing set.
	 */
	private static AttributeValue make_at(Object val, boolean include_array) {
		AttributeValue at = new AttributeValue();
		if(val instanceof String){
			at.setS((String) val);
		}
		else if (val instanceof Number) {
			// Number.toString keeps the script's form, so a whole-number double is sent as "3.0";
			// get_at reads it back as the whole number.
			at.setN(((Number) val).toString());
		}
		else if (include_array && val instanceof NativeArray) {
			// Number elements are turned into strings; any element that is neither a Number nor a
			// String throws ClassCastException at the cast.
			List l = (List) val;
			ArrayList<String> ar = new ArrayList<String>();
			for (Object o : l) {
				if (o instanceof Number)
					ar.add(((Number) o).toString());
				else
					ar.add((String) o);
			}
			// The first element alone picks the set type, so [1, "a"] becomes NS and ["a", 1]
			// becomes SS. An empty array throws IndexOutOfBoundsException here.
			if (l.get(0) instanceof Number) {
				at.setNS(ar);
			} else
				at.setSS(ar);
		}
		return at;
	}
	/**
	 * Uses the PUT action for every attribute.
	 */
	public void updateItem(String name, Map<String, Object> schema, Map<String, Object> _item) 
	throws AmazonServiceException, AmazonClientException {
		updateItem(name, schema, _item,"PUT");
	}
	/**
	 * Requires hashKey in schema, with rangeKey optional. Each entry of _item becomes one
	 * attribute update. Its value passes through make_at with arrays allowed, so sets can be
	 * written, and the action string is sent as given, such as PUT, ADD or DELETE.
	 */
	public void updateItem(String name, Map<String, Object> schema, Map<String, Object> _item,String action) throws AmazonServiceException,AmazonClientException {
		log.fine("updateItem");
		if (name == null || schema == null || _item == null)
			throw new IllegalArgumentException();
		Object hash_key = schema.get("hashKey");
		Object range_key = schema.get("rangeKey");
		if (hash_key == null)
			throw new IllegalArgumentException();
		Key key = new Key();
		AttributeValue hash_at = make_at(hash_key, false);
		key.setHashKeyElement(hash_at);
		if (range_key != null) {
			AttributeValue range_at = make_at(range_key, false);
			key.setRangeKeyElement(range_at);
		}
		UpdateItemRequest req = new UpdateItemRequest();
		req.setTableName(name);
		req.setKey(key);
		Map<String, AttributeValueUpdate> item = new HashMap<String, AttributeValueUpdate>();
		for (String k : _item.keySet()) {
			Object val = _item.get(k);
			AttributeValue at = make_at(val, true);
			// Every attribute in this request gets the same action.
			item.put(k, new AttributeValueUpdate(at, action));
		}
		req.setAttributeUpdates(item);
		getDB().updateItem(req);
		return;
	}

	public void putItem(String name, Map<String, Object> _item)
	throws AmazonServiceException, AmazonClientException {
		// An unconditional put.
		putItem(name, _item, null);
	}

	/**
	 * Every entry of _item becomes an attribute, arrays included. Each entry of _expected adds a
	 * condition that the stored attribute exists and equals that value; if any condition fails,
	 * the service rejects the put with an AmazonServiceException.
	 */
	public void putItem(String name, Map<String, Object> _item,
			Map<String, Object> _expected) throws AmazonServiceException,
			AmazonClientException {
		log.fine("putItem");
		if (name == null || _item == null)
			throw new IllegalArgumentException();
		PutItemRequest req = new PutItemRequest();
		req.setTableName(name);
		Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
		for (String key : _item.keySet()) {
			Object val = _item.get(key);
			AttributeValue at = make_at(val, true);
			item.put(key, at);
		}
		req.setItem(item);
		if (_expected != null) {
			Map<String, ExpectedAttributeValue> expected = new HashMap<String, ExpectedAttributeValue>();
			for (String key : _expected.keySet()) {
				Object val = _expected.get(key);
				ExpectedAttributeValue eat = new ExpectedAttributeValue(true);
				AttributeValue at = make_at(val, true);
				eat.setValue(at);
				expected.put(key, eat);
			}
			req.setExpected(expected);
		}
		getDB().putItem(req);
		return;
	}

	/**
	 * Needs readUnits, writeUnits or both. Each is truncated by longValue, so 5.9 becomes 5, and a
	 * missing one is left unset in the request.
	 */
	public void updateTable(String name, Map schema)
	throws AmazonServiceException, AmazonClientException {
		log.fine("updateTable");
		if (name == null || schema == null)
			throw new IllegalArgumentException();
		Number reads = (Number) schema.get("readUnits");
		Number writes = (Number) schema.get("writeUnits");
		if (reads == null && writes == null)
			throw new IllegalArgumentException("bad arguments");
		ProvisionedThroughput pt = new ProvisionedThroughput();
		if (reads != null)
			pt.setReadCapacityUnits(reads.longValue());
		if (writes != null)
			pt.setWriteCapacityUnits(writes.longValue());
		UpdateTableRequest req = new UpdateTableRequest();
		req.setProvisionedThroughput(pt);
		req.setTableName(name);
		getDB().updateTable(req);
		return;
	}

	public void deleteTable(String name) throws AmazonServiceException,
	AmazonClientException {
		log.fine("deleteTable");
		if (name == null)
			throw new IllegalArgumentException();
		DeleteTableRequest req = new DeleteTableRequest();
		req.setTableName(name);
		getDB().deleteTable(req);
		return;
	}

	/**
	 * Flattens the table description and its provisioned throughput into one map. The values are
	 * put as the SDK returns them, with no conversion.
	 */
	public Map<String, Object> describeTable(String name)
	throws AmazonServiceException, AmazonClientException {
		log.fine("describeTable");
		if (name == null)
			throw new IllegalArgumentException();
		DescribeTableRequest req = new DescribeTableRequest();
		req.setTableName(name);
		DescribeTableResult res = getDB().describeTable(req);
		TableDescription info = res.getTable();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("creationDateTime", info.getCreationDateTime());
		map.put("itemCount", info.getItemCount());
		map.put("tableName", info.getTableName());
		map.put("tableSizeBytes", info.getTableSizeBytes());
		map.put("tableStatus", info.getTableStatus());
		ProvisionedThroughputDescription tmp = info.getProvisionedThroughput();
		map.put("lastDecreaseDateTime", tmp.getLastDecreaseDateTime());
		map.put("lastIncreaseDateTime", tmp.getLastIncreaseDateTime());
		map.put("readUnits", tmp.getReadCapacityUnits());
		map.put("writeUnits", tmp.getWriteCapacityUnits());
		return map;
	}

	/**
	 * Requires hashKeyName, readUnits and writeUnits. hashKeyType, rangeKeyName and rangeKeyType
	 * are optional, and the type strings are passed through as given.
	 */
	public void createTable(String name, Map schema)
	throws AmazonServiceException, AmazonClientException {
		log.fine("createTable");
		if (name == null || schema == null)
			throw new IllegalArgumentException();
		String hash_name = (String) schema.get("hashKeyName");
		String range_name = (String) schema.get("rangeKeyName");
		String hash_type = (String) schema.get("hashKeyType");
		String range_type = (String) schema.get("rangeKeyType");
		Number reads = (Number) schema.get("readUnits");
		Number writes = (Number) schema.get("writeUnits");
		if (hash_name == null || reads == null || writes == null)
			throw new IllegalArgumentException("bad arguments");
		KeySchemaElement hash_el = new KeySchemaElement();
		hash_el.setAttributeName(hash_name);
		if (hash_type != null)
			hash_el.setAttributeType(hash_type);
		KeySchema ks = new KeySchema();
		ks.setHashKeyElement(hash_el);
		// The range key element is added only when rangeKeyName is given; a rangeKeyType without
		// it is ignored.
		if (range_name != null) {
			KeySchemaElement range_el = new KeySchemaElement();
			range_el.setAttributeName(range_name);
			if (range_type != null)
				range_el.setAttributeType(range_type);
			ks.setRangeKeyElement(range_el);
		}
		CreateTableRequest cr = new CreateTableRequest();
		cr.setTableName(name);
		cr.setKeySchema(ks);
		ProvisionedThroughput pt = new ProvisionedThroughput();
		pt.setReadCapacityUnits(reads.longValue());
		pt.setWriteCapacityUnits(writes.longValue());
		cr.setProvisionedThroughput(pt);
		// Returns once the request is accepted; describeTable's tableStatus shows when the table
		// is ready.
		getDB().createTable(cr);
		return;
	}
}
