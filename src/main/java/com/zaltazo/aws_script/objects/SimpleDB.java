/*
 * Wraps the Amazon SimpleDB client in a facade that takes and returns plain maps and lists instead
 * of SDK model types. One client is built by the first constructor call and kept in a static
 * field, so all instances and the static getDB accessor share it; an instance must be constructed
 * before any method reaches the service. Items travel as maps from attribute name to value, with
 * the item's name under the reserved key "_itemName": select results come back in that shape
 * through InternalSelectResult, and the batch methods read it from the maps they are given. Paged
 * calls, domain listing and select, follow next tokens until the service returns none.
 */
package com.zaltazo.aws_script.objects;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.BatchDeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.BatchPutAttributesRequest;
import com.amazonaws.services.simpledb.model.CreateDomainRequest;
import com.amazonaws.services.simpledb.model.DeletableItem;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.DeleteDomainRequest;
import com.amazonaws.services.simpledb.model.DomainMetadataRequest;
import com.amazonaws.services.simpledb.model.DomainMetadataResult;
import com.amazonaws.services.simpledb.model.GetAttributesRequest;
import com.amazonaws.services.simpledb.model.GetAttributesResult;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.ListDomainsRequest;
import com.amazonaws.services.simpledb.model.ListDomainsResult;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.ReplaceableAttribute;
import com.amazonaws.services.simpledb.model.ReplaceableItem;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.amazonaws.services.simpledb.model.SelectResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class SimpleDB {
    private static final Logger log = Logger.getLogger(SimpleDB.class.getName());
    /**
     * Null until the first constructor runs; a method called before then dereferences null and
     * throws NullPointerException.
     */
    private static AmazonSimpleDBClient db = null;
    /**
     * Reserved map key that carries the item name, both in maps built from select results and in
     * maps passed to the batch methods.
     */
    private static final String ITEM_TAG = "_itemName";
    
    /**
     * Only the first construction builds the client; credentials passed to any later constructor
     * are ignored, because db is already set.
     */
    public SimpleDB (AWSCredentials credentials) {
        if (db == null) {
            db = new AmazonSimpleDBClient(credentials);
        }        
    }
    
    public static AmazonSimpleDBClient getDB() {
        return db;
    }
    
    /**
     * Rejects a null domain with IllegalArgumentException, then copies the six metadata counters
     * into a map keyed by their names, boxed as the SDK returns them.
     */
    public Map domainInfo(String domain) {
        log.fine("domainInfo:"+domain);
        if (domain == null) {
            throw new IllegalArgumentException();
        }
        
        DomainMetadataRequest mdr = new DomainMetadataRequest(domain);
        DomainMetadataResult res = getDB().domainMetadata(mdr);
        
        Map info = new HashMap();
        info.put("attributeNameCount",res.getAttributeNameCount());
        info.put("attributeNamesSizeBytes",res.getAttributeNamesSizeBytes());
        info.put("attributeValueCount",res.getAttributeValueCount());
        info.put("attributeValuesSizeBytes",res.getAttributeValuesSizeBytes());
        info.put("itemCount",res.getItemCount());
        info.put("itemNamesSizeBytes",res.getItemNamesSizeBytes());
        
        return info;
    }
    
    /**
     * Returns every domain name, in the order the pages arrive; with a single page the loop body
     * never runs.
     */
    public List listDomains()
    {
        ListDomainsResult domains = getDB().listDomains();
        // The names of every page, following the next token until none is given.
        List<String> lst = new ArrayList<String>(domains.getDomainNames());
        while (domains.getNextToken() != null) {
            domains = getDB().listDomains(new ListDomainsRequest().withNextToken(domains.getNextToken()));
            lst.addAll(domains.getDomainNames());
        }
        return lst;
    }
    
    /**
     * Fetches the full domain list on each call, so the cost grows with the number of domains and
     * pages.
     */
    public boolean domainExists(String name)
    {
        // The names of every page, as listDomains gathers them.
        for (Object domain : listDomains()) {
            if (name.equals(domain)) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Passes the name straight to the service without a null check; service and client errors
     * propagate to the caller.
     */
    public void createDomain(String name) throws AmazonServiceException,
            AmazonClientException {
        log.fine("createDomain:"+name);
        CreateDomainRequest cr = new CreateDomainRequest(name);
        getDB().createDomain(cr);
    }
    
    /**
     * Same pass-through as createDomain, for removal.
     */
    public void deleteDomain(String name) throws AmazonServiceException,
            AmazonClientException {
        log.fine("deleteDomain:"+name);
        DeleteDomainRequest dr = new DeleteDomainRequest(name);
        getDB().deleteDomain(dr);
    }
    
    /**
     * Sends no attribute list, so SimpleDB removes the whole item with all of its attributes.
     */
    public void deleteItem(String domain, String item) throws AmazonServiceException, AmazonClientException 
    {   
        log.fine("deleteItem");
        if (domain == null || item == null)
            throw new IllegalArgumentException();
        DeleteAttributesRequest dr = new DeleteAttributesRequest(domain, item);
        getDB().deleteAttributes(dr);
    }
    
    public void deleteAttributes(String domain, String item, List<String> attributes) throws AmazonServiceException, 
            AmazonClientException 
    {
        log.fine("deleteAttributes");
        if (domain == null || item == null || attributes == null)
            throw new IllegalArgumentException();
        
        List<Attribute> converted_attributes = new ArrayList<Attribute>(attributes.size());
        for (String at:attributes) {
            // Attributes are given by name only, with no value, so SimpleDB removes every value of
            // each named attribute.
            converted_attributes.add(new Attribute().withName(at));
        }
        
        DeleteAttributesRequest dr = new DeleteAttributesRequest(domain, item, converted_attributes);
        getDB().deleteAttributes(dr);
    }
    
    /**
     * Forward-only cursor over a fully loaded list of items: n is the index of the next item to
     * hand out, and size is fixed when the cursor is built.
     */
    public static class InternalSelectResult {
        List<Item> select_result;
        int n;
        int size;
        
        public InternalSelectResult(List<Item>select_result) {
            this.select_result = select_result;
            n = 0;
            size = select_result.size();
            log.fine("InternalSelectResult:"+size);
        }
        
        public boolean hasMore() {
            return n < size;
        }
        
        /**
         * Returns null once the list is exhausted. A multi-valued attribute keeps only the last
         * value put, so an item with color=red and color=blue yields whichever came last. The name
         * goes in after the attributes, so an attribute named "_itemName" is overwritten by it.
         */
        public Map<String,String> nextItem() {
            if (n>=select_result.size()) {
                return null;
            }
            
            Map<String,String> item = new HashMap<String,String>();
            
            Item it = select_result.get(n);
            for (Attribute at:it.getAttributes()) {
                item.put(at.getName(),at.getValue());
            }
            item.put(ITEM_TAG,it.getName());
            
            n++;
            return item;
        }
        
    }
    
    /**
     * All pages are loaded into memory before the cursor is returned, so a large result set is
     * held whole.
     */
    public InternalSelectResult select(String select) throws AmazonServiceException,
    AmazonClientException {
        log.fine("select:"+select);
        if (select==null) throw new IllegalArgumentException();

        SelectRequest sr = new SelectRequest(select);
        // The items of every page are wrapped, following the next token until none is given.
        SelectResult ret = getDB().select(sr);
        List<Item> items = new ArrayList<Item>(ret.getItems());
        while (ret.getNextToken() != null) {
            // withNextToken sets the token on sr itself and returns it, so the same request object
            // is reused for each page.
            ret = getDB().select(sr.withNextToken(ret.getNextToken()));
            items.addAll(ret.getItems());
        }
        return new InternalSelectResult(items);
    }

    /**
     * Rejects a null domain or list, then turns each map into one ReplaceableItem and sends them
     * in a single request.
     */
    public void batchPutItems(String domain, List<Map<String, ?>> items) throws AmazonServiceException,
            AmazonClientException {
        log.fine("batchPutAttributes:"+domain);
        if (domain == null || items == null)
            throw new IllegalArgumentException();
        
        List<ReplaceableItem> converted_items = new ArrayList<ReplaceableItem>(items.size());
        for (Map<String,?>it : items) {
            // The loop below skips ITEM_TAG, so the name is not also stored as an attribute. A
            // non-String value here throws ClassCastException.
            String item_name = (String) it.get(ITEM_TAG);
            if (item_name == null) {
                throw new IllegalArgumentException("need to have item name under \"_itemName\"");
            }
            
            List<ReplaceableAttribute> ats = new ArrayList<ReplaceableAttribute>(it.size());
            Set<String> keys = it.keySet();
            for (String k:keys) {
                if (ITEM_TAG.equals(k)) {
                    continue;
                }
                // Each value is stored as its toString form, so {"_itemName":"a","count":3}
                // becomes item "a" with count="3". The replace flag makes the new value take the
                // place of existing values instead of being added beside them. A null value throws
                // NullPointerException.
                ReplaceableAttribute at = new ReplaceableAttribute(k, it.get(k).toString(), true); // true - replace attribute
                ats.add(at);
            }
            ReplaceableItem converted_item = new ReplaceableItem(item_name, ats);
            converted_items.add(converted_item);
        }
        
        BatchPutAttributesRequest pr = new BatchPutAttributesRequest(domain, converted_items);
        getDB().batchPutAttributes(pr);
    }
    
    /**
     * Builds one DeletableItem per map in the same shape batchPutItems reads, but the name is not
     * checked here.
     */
    public void batchDeleteItems(String domain, List<Map<String, ?>> items) throws AmazonServiceException,
            AmazonClientException {
        log.fine("batchDeleteAttributes:"+domain);
        if (domain==null || items==null) throw new IllegalArgumentException();

        List<DeletableItem> converted_items = new ArrayList<DeletableItem>(items.size());
        for (Map<String,?>it : items) {
            String name = (String) it.get(ITEM_TAG);
            List<Attribute> ats = new ArrayList<Attribute>(it.size());
            Set<String> keys = it.keySet();
        
            for (String k:keys) {
                if (ITEM_TAG.equals(k) ) {
                    continue;
                }
        
                // Each attribute is sent with both name and value, so only that value is removed
                // from the attribute, not the whole attribute.
                Attribute at = new Attribute(k, it.get(k).toString());
                ats.add(at);
            }
            converted_items.add(new DeletableItem(name,ats));
        }

        BatchDeleteAttributesRequest dr = new BatchDeleteAttributesRequest(domain, converted_items);
        getDB().batchDeleteAttributes(dr);
    }

    /**
     * Stores every map entry under the given item name, each value as its toString form, replacing
     * existing values of the same attribute. A null value throws NullPointerException.
     */
    public void putItem(String domain, String item, Map<String, ?> attributes)
            throws AmazonServiceException, AmazonClientException {
        log.fine("putAttributes:"+domain+" "+item);
        if (domain==null || item == null || attributes==null) throw new IllegalArgumentException();
        
        List<ReplaceableAttribute> ats = new ArrayList<ReplaceableAttribute>(attributes.size());
        Set<String> keys = attributes.keySet();
        for (String k:keys) {
            ReplaceableAttribute at = new ReplaceableAttribute(k, attributes.get(k).toString(), true);
            ats.add(at);
        }
        PutAttributesRequest pr = new PutAttributesRequest(domain, item, ats);
        getDB().putAttributes(pr);
    }
    
    /**
     * Treats an item that has no attributes as absent, because existence is judged only by whether
     * GetAttributes returns any.
     */
    public boolean itemExists(String domain, String item)
    throws AmazonServiceException, AmazonClientException {
        log.fine("itemExists:"+domain+" "+item);
        if (domain==null||item==null) throw new IllegalArgumentException();
    
        GetAttributesRequest arq = new GetAttributesRequest(domain, item);
        GetAttributesResult ar = db.getAttributes(arq);
        if (ar == null) {
            return false;
        }
        List<Attribute> ats = ar.getAttributes();
        if (ats.size() == 0) {
            return false;
        }
        return true;
    }
    
    
    /**
     * A missing item yields an empty map. Unlike select results, the map has no "_itemName" key,
     * and a multi-valued attribute keeps only the last value read.
     */
    public Map<String,String> getItem(String domain, String item)
    throws AmazonServiceException, AmazonClientException {
        log.fine("getAttributes:"+domain+" "+item);
        if (domain==null||item==null) throw new IllegalArgumentException();

        GetAttributesRequest arq = new GetAttributesRequest(domain, item);
        GetAttributesResult ar = db.getAttributes(arq);
        List<Attribute> attributes = ar.getAttributes();
        Map<String,String> ats = new HashMap<String,String>(attributes.size());
        for (Attribute at:attributes) {
            ats.put(at.getName(), at.getValue());
        }
        return ats;
    }

}
