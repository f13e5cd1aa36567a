package com.zaltazo.aws_script.objects;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * S3
 * web services: access/create/delete buckets/objects/object_metadata
 */
public class S3 {

    private static final Logger log = Logger.getLogger(S3.class.getName());

    // shared S3 client
    private static AmazonS3Client s3;

    /**
     * The client is static and built only by the first constructor call, so later credentials are
     * ignored and every instance shares that first client.
     */
    public S3(AWSCredentials credentials) {
        if (s3 == null) {
            s3 = new AmazonS3Client(credentials);
        }
    }

    /**
     * Returns null until some S3 instance has been constructed.
     */
    public static AmazonS3Client getS3() {
        return s3;
    }


    //---------
    // bucket operations
    //---------

    // list all buckets, in which user is able to see all buckets

    public List listBuckets() throws AmazonServiceException, AmazonClientException {
        log.fine("listBuckets");
        // Each bucket becomes a map with name, creationDate and, when an owner is present, ownerId
        // and ownerName.
        List<Bucket> buckets = getS3().listBuckets();
        List<Map<String,Object>> lst = new ArrayList<Map<String,Object>>(buckets.size());
        for(Bucket b : buckets) {
            lst.add(create_bucket_info(b));
        }
        return lst;
    }


    /**
     * Owner keys are left out entirely when the bucket has no owner, so callers must not assume
     * they exist.
     */
    private static Map<String,Object> create_bucket_info(Bucket b) {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("name", b.getName());
        map.put("creationDate", b.getCreationDate());
        Owner owner = b.getOwner();
        if (owner != null) {
            map.put("ownerId", owner.getId());
            map.put("ownerName", owner.getDisplayName());
        }
        return map;
    }

    /**
     * Check if bucket exists
     * @param name bucket name
     * @return true if bucket exists, otherway false
     * @throws com.amazonaws.AmazonServiceException AmazonServiceException
     * @throws com.amazonaws.AmazonClientException AmazonClientException
     */

    public boolean bucketExists(String name) throws AmazonServiceException, AmazonClientException {
        log.fine("bucketExists:" + name);
        return getS3().doesBucketExist(name);
    }


    /**
     * Delete bucket
     * @param name bucket name
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public void deleteBucket(String name) throws AmazonServiceException, AmazonClientException {
        log.fine("deleteBucket:" + name);
        getS3().deleteBucket(name);
    }

    /**
     * List objects in one bucket
     *
     * @param name bucket name
     * @return list of maps, one per object in the bucket, with its name, etag, size, owner and other info
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public List<Map<String,Object>> listObjects(String name) throws AmazonServiceException, AmazonClientException {
        log.fine("listObjects:" + name);
        // Only the first page of the listing is read, so a large bucket may return fewer objects
        // than it holds.
        ObjectListing tmp = getS3().listObjects(name);
        List<S3ObjectSummary> lst  = tmp.getObjectSummaries();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>(lst.size());
        for(S3ObjectSummary sm : lst) {
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("etag", sm.getETag());
            map.put("name", sm.getKey());
            map.put("lastModified", sm.getLastModified());
            map.put("size", sm.getSize());
            map.put("storageClass", sm.getStorageClass());
            Owner owner = sm.getOwner();
            if (owner != null) {
                map.put("ownerName", owner.getDisplayName());
                map.put("ownerId", owner.getId());
            }
            list.add(map);
        }

        return list;
    }


    /**
     * Generate pre-signed URL for GET request.
     *
     * @param bucket_name bucket name
     * @param key object name
     * @param expire_seconds duration of this url in seconds
     * @return url to the object stored on aws cloud, to this url is automatically added query param for authentication
     * @throws com.amazonaws.AmazonClientException
     */
    public String generateGetUrl(String bucket_name, String key, int expire_seconds)  throws AmazonClientException {
        return generateUrl(bucket_name, key, expire_seconds,HttpMethod.GET);
    }

    public String generatePutUrl(String bucket_name, String key, int expire_seconds)  throws AmazonClientException {
        return generateUrl(bucket_name, key, expire_seconds,HttpMethod.PUT);
    }

    /**
     * Both null checks run before the client is touched, so a missing bucket or key fails with
     * IllegalArgumentException rather than a client error.
     */
    private String generateUrl(String bucket_name, String key, int expire_seconds, HttpMethod meth)  throws AmazonClientException {
        log.fine("generateUrl");
        if (bucket_name == null) throw new IllegalArgumentException("bucket name");
        if (key == null) throw new IllegalArgumentException("key");

        Date now      = new Date();
        // The multiplication is done in long via 1000L, so large second counts do not overflow
        // int; for example 3600 seconds gives an expiry 3,600,000 ms after now.
        URL  url      = getS3().generatePresignedUrl(bucket_name,key,new Date(now.getTime()+expire_seconds*1000L),meth);
        return url.toString();
    }



    /**
     * Create bucket under amazon account
     * each bucket name is globally distinct, therefore, if one bucket exists, it can be tested before creation
     *
     * @param name bucket name
     * @return bucket info map
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public Map<String,Object> createBucket(String name) throws AmazonServiceException, AmazonClientException {
        log.fine("createBucket:" + name);
        Bucket b = getS3().createBucket(name);
        return create_bucket_info(b);
    }


    /**
     * Convert aws ACL into into object map
     * @param acl input acl
     * @return map returned
     */
    private static Map<String,Object> acl2map(AccessControlList acl) {
        Map<String,Object> map = new HashMap<String,Object>();
        Owner owner = acl.getOwner();
        if (owner != null) {
            map.put("ownerId", owner.getId());
            map.put("ownerName", owner.getDisplayName());
        }
        Set<Grant> grants = acl.getGrants();
        List<Map<String,String>> list = new ArrayList<Map<String,String>>(grants.size());
        map.put("acl",list);
        for(Grant grant : grants) {
            Map<String,String> m = new HashMap<String,String>();
            // Each grant becomes a map of the grantee identifier and the permission's string form.
            m.put("grantee", grant.getGrantee().getIdentifier());
            m.put("permission", grant.getPermission().toString());
            list.add(m);
        }
        return map;
    }

    /**
     * Set bucket read access for everyone
     * @param bucket_name bucket name
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public void setBucketPublicRead(String bucket_name) throws AmazonServiceException, AmazonClientException {
        log.fine("setBucketPublicRead");
        if (bucket_name == null) throw new IllegalArgumentException("bucket name");
        getS3().setBucketAcl(bucket_name, CannedAccessControlList.PublicRead);
    }

    /**
     * Set bucket read/write access for everyone
     * @param bucket_name bucket name
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public void setBucketPublicReadWrite(String bucket_name) throws AmazonServiceException, AmazonClientException {
        log.fine("setBucketPublicReadWrite");
        if (bucket_name == null) throw new IllegalArgumentException("bucket name");
        getS3().setBucketAcl(bucket_name, CannedAccessControlList.PublicReadWrite);
    }


    /**
     * Set object read access for everyone
     * @param bucket_name bucket name
     * @param key object key/name
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public void setObjectPublicRead(String bucket_name, String key) throws AmazonServiceException, AmazonClientException {
        log.fine("setObjectPublicRead");
        if (bucket_name == null) throw new IllegalArgumentException("bucket name");
        if (key == null) throw new IllegalArgumentException("key");
        getS3().setObjectAcl(bucket_name,key,CannedAccessControlList.PublicRead);
    }

    /**
     * Set object read/write access for everyone
     * @param bucket_name bucket name
     * @param key object key/name
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public void setObjectPublicReadWrite(String bucket_name, String key) throws AmazonServiceException, AmazonClientException {
        log.fine("setObjectPublicReadWrite");
        if (bucket_name == null) throw new IllegalArgumentException("bucket name");
        if (key == null) throw new IllegalArgumentException("key");
        getS3().setObjectAcl(bucket_name,key,CannedAccessControlList.PublicReadWrite);
    }


    /**
     * Get ACL for one object
     * @param bucket_name bucket name
     * @param key object key/name
     * @return acl map
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public Map<String,Object> getObjectAcl(String bucket_name, String key) throws AmazonServiceException, AmazonClientException {
        log.fine("getObjectAcl:");
        if (bucket_name == null) throw new IllegalArgumentException("bucket name");
        if (key == null) throw new IllegalArgumentException("key");
        AccessControlList acl = getS3().getObjectAcl(bucket_name,key);
        return acl2map(acl);
    }

    /**
     * Get ACL for one bucket
     * @param name bucket name
     * @return acl map
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public Map<String,Object> getBucketAcl(String name) throws AmazonServiceException, AmazonClientException {
        log.fine("getBucketAcl:" + name);
        if (name == null) throw new IllegalArgumentException("bucket name");

        AccessControlList acl = getS3().getBucketAcl(name);
        return acl2map(acl);
    }




    /**
     * Copy one object to another on cloud, target object can be in the same bucket as source
     *
     * @param src_bucket_name source bucket name
     * @param src_key source object key/name
     * @param bucket_name target bucket name
     * @param key target object key/name
     * @return map with info about copied object
     * @throws AmazonServiceException
     * @throws AmazonClientException
     */
    public Map<String,Object> copyObject(String src_bucket_name, String src_key, String bucket_name, String key) throws AmazonServiceException, AmazonClientException {
        log.fine("copyObject");
        if (src_bucket_name == null) throw new IllegalArgumentException("bucket name");
        if (src_key == null) throw new IllegalArgumentException("key");
        if (bucket_name == null) throw new IllegalArgumentException("bucket name");
        if (key == null) throw new IllegalArgumentException("key");
        CopyObjectResult res = getS3().copyObject(src_bucket_name,src_key,bucket_name,key);

        Map<String,Object> map = new HashMap<String,Object>();
        map.put("etag", res.getETag());
        // Encryption and versionId are added only when the result carries them, so "etag" is the
        // only key always present.
        String tmp = res.getServerSideEncryption();
        if (tmp != null) {
            map.put("encryption", tmp);
        }
        tmp = res.getVersionId();
        if (tmp != null) {
            map.put("versionId", tmp);
        }
        return map;
    }



    /**
     * Delete one object from cloud
     * @param bucket_name bucket name
     * @param key object key
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */

    public void deleteObject(String bucket_name, String key) throws AmazonServiceException, AmazonClientException {
        log.fine("deleteObject:" + bucket_name + " key:" + key);
        if (bucket_name == null) throw new IllegalArgumentException("bucket name");
        if (key == null) throw new IllegalArgumentException("key");
        getS3().deleteObject(bucket_name, key);
    }


    /**
     *  Put file onto cloud
     *
     * @param bucket_name bucket name where to put file
     * @param key object key/name
     * @param file2upload full path to the file
     * @return map with info about uploaded file
     * @throws AmazonServiceException AmazonServiceException
     * @throws AmazonClientException AmazonClientException
     */
    public Map<String, Object> putFile(String bucket_name, String key,String file2upload) throws AmazonServiceException, AmazonClientException {
        log.fine(String.format("bucket_name:%s key:%s file2upload:%s", bucket_name, key, file2upload));
        if (bucket_name == null) throw new IllegalArgumentException("bucket name");
        if (key == null) throw new IllegalArgumentException("key");
        if (file2upload == null) throw new IllegalArgumentException("file name");
        File file = new File(file2upload);
        // The existence check happens before any upload, so a missing path fails locally instead
        // of at the service.
        if (!file.exists()) throw new IllegalArgumentException("file " + file2upload + " does not exists");

        PutObjectResult res = getS3().putObject(bucket_name, key, file);


        Map<String,Object> map = new HashMap<String,Object>();
        map.put("etag", res.getETag());
        String tmp = res.getServerSideEncryption();
        if (tmp != null) {
            map.put("encryption", tmp);
        }
        tmp = res.getVersionId();
        if (tmp != null) {
            map.put("versionId", tmp);
        }
        return map;
    }



    /**
     * Put string onto cloud
     * @param bucket_name bucket name
     * @param key object key/name
     * @param data data string to be put into cloud
     * @return map with info about uploaded string
     * @throws com.amazonaws.AmazonServiceException AmazonServiceException
     * @throws com.amazonaws.AmazonClientException AmazonClientException
     */

    public Map<String,Object> putString(String bucket_name, String key, String data) throws AmazonServiceException, AmazonClientException {
        log.fine(String.format("bucket_name:%s key:%s", bucket_name, key));
        if (bucket_name == null) throw new IllegalArgumentException("bucket name");
        if (key == null) throw new IllegalArgumentException("key");
        if (data == null) throw new IllegalArgumentException("data string");

        InputStream is = null;
        PutObjectResult res = null;
        try {
            // The length is taken from the UTF-8 bytes rather than the string, because multibyte
            // characters make them differ; "é" is one char but two bytes.
            long len;
            try {
                // UTF-8 support is required of every JVM, so this catch should not be reached in
                // practice.
                byte[] bytes = data.getBytes("UTF-8");
                is  = new ByteArrayInputStream(bytes);
                len = bytes.length;
            } catch(UnsupportedEncodingException e) {
                throw new IllegalArgumentException("can not convert data string to input stream");
            }
            ObjectMetadata metadata = new ObjectMetadata();
            // Setting the content length up front lets the client send the stream without
            // buffering it to measure its size.
            metadata.setContentLength(len);
            metadata.setContentType("text/plain; charset=UTF-8");
            metadata.setLastModified(new Date());
            res = getS3().putObject(bucket_name,key,is,metadata);
        } finally {
            if (is != null) {
                try {
                    is.close();
                }catch(Exception e){ }
            }
        }
        // res is non-null here because any failure in putObject leaves the method through the
        // finally block.
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("etag",res.getETag());
        String tmp = res.getServerSideEncryption();
        if (tmp != null) {
            map.put("encryption",tmp);
        }
        tmp = res.getVersionId();
        if (tmp != null) {
            map.put("versionId",tmp);
        }
        return  map;
    }

}
