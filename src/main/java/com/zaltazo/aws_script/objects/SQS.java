package com.zaltazo.aws_script.objects;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;
import com.amazonaws.services.sqs.model.SendMessageBatchResultEntry;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 *  Amazon SQS
 *  work with:
 *     queue,
 *     queue attributes,
 *     messages send/receive/delete
 *
 */

public class SQS {

    private static final Logger log = Logger.getLogger(SQS.class.getName());

    private static AmazonSQSClient sqs;


    /**
     * The first constructor call creates the shared client, and later instances reuse it whatever
     * credentials they are given.
     */
    public SQS(AWSCredentials credentials) {
        if (sqs == null) {
            sqs = new AmazonSQSClient(credentials);
        }
    }

    /**
     * Returns null until an SQS instance has been constructed.
     */
    public static AmazonSQSClient getClient() {
        return sqs;
    }



    /**
     * Create sqs queue
     *
     * @param name queue name
     * @return created queue url
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public String createQueue(String name) throws AmazonServiceException, AmazonClientException {
        // A null attributes map means the request is sent without attributes.
        return createQueue(name,null);
    }


    /**
     * Create sqs queue; if it already exists, its url is returned
     *
     * @param name queue name
     * @param attributes queue attributes
     * @return created queue url
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public String createQueue(String name,Map attributes) throws AmazonServiceException, AmazonClientException {
        CreateQueueRequest createQueueRequest = new CreateQueueRequest(name);
        if (attributes != null)
            createQueueRequest.setAttributes(attributes);
        CreateQueueResult res = null;
        try {
            res = getClient().createQueue(createQueueRequest);
        } catch (AmazonServiceException e) {
            // An existing queue with other attributes yields QueueAlreadyExists; it is resolved to
            // that queue's url rather than thrown, and any other service error propagates.
            if ("QueueAlreadyExists".equals(e.getErrorCode())) {
                return getQueueUrl(name);
            }
            throw e;
        }
        return res.getQueueUrl();
    }


    /**
     * Get url to the queue
     * @param name queue name
     * @return queue url
     */
    public String getQueueUrl(String name) throws AmazonServiceException, AmazonClientException {
        // Every name-based operation below goes through this check, so a null name always gives
        // IllegalArgumentException.
        if (name == null)
            throw new IllegalArgumentException();
        GetQueueUrlResult res = getClient().getQueueUrl( new GetQueueUrlRequest(name) );
        if (res == null) {
            return null;
        }
        return res.getQueueUrl();
    }

    /**
     *  Delete queue.
     *
     * @param name queue name
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public void deleteQueue(String name) throws AmazonServiceException, AmazonClientException {
        String queue_url = getQueueUrl(name);
        DeleteQueueRequest deleteQueueRequest = new DeleteQueueRequest(queue_url);
        // This uses the static field directly instead of getClient(), which returns the same
        // client.
        sqs.deleteQueue(deleteQueueRequest);
    }


    /**
     * Return queue attributes
     *
     * @param name queue name
     * @return queue attributes
     */
    public Map<String,String> getQueueInfo(String name) throws AmazonServiceException, AmazonClientException {
        String queue_url = getQueueUrl(name);
        GetQueueAttributesRequest req = new GetQueueAttributesRequest(queue_url);
        // "All" requests every attribute of the queue in one call.
        GetQueueAttributesResult res = getClient().getQueueAttributes( req.withAttributeNames("All") );
        if (res == null)
            return null;
        return res.getAttributes();
    }


    /**
     * Set queue attributes
     *
     * @param name queue name
     * @param attributes attributes map
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public void setQueueInfo(String name, Map<String,String> attributes) throws AmazonServiceException, AmazonClientException {
        if (attributes == null)
            throw new IllegalArgumentException();
        String queue_url = getQueueUrl(name);
        SetQueueAttributesRequest req = new SetQueueAttributesRequest(queue_url,attributes);
        getClient().setQueueAttributes(req);
    }



    /**
     * Send one message to the queue
     *
     * @param name queue name
     * @param body message body
     * @param delay_seconds delay seconds, when zero, there is no delay
     * @return message id
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public String sendMessage(String name, String body, int delay_seconds) throws AmazonServiceException, AmazonClientException {
        if (body == null)
            throw new IllegalArgumentException();
        String queue_url = getQueueUrl(name);
        SendMessageRequest req = new SendMessageRequest(queue_url, body);
        SendMessageResult res;
        // A zero or negative delay sends without a delay setting, so the queue's own default
        // applies.
        if (delay_seconds > 0) {
            res = getClient().sendMessage(req.withDelaySeconds(delay_seconds));
        } else {
            res = getClient().sendMessage(req);
        }
        return res.getMessageId();
    }

    /**
     * Send one message to the queue
     *
     * @param name queue name
     * @param body  message body
     * @return message id
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public String sendMessage(String name, String body) throws AmazonServiceException, AmazonClientException {
        return sendMessage(name,body,0);
    }



    /**
     * Send messages to the queue
     * @param name queue name
     * @param messages list of maps
     *                 message map contains keys:
     *                    id - id used in the batch to identify message, must be unique
     *                    body - message body,
     *                    delay - optional value, it is seconds, when zero there is no delay
     * @return list of results
     */
    public List<Map<String,Object>> sendMessages(String name, List<Map<String,Object>> messages) throws AmazonServiceException, AmazonClientException {
        if (messages == null)
            throw new IllegalArgumentException();
        String queue_url = getQueueUrl(name);
        List<SendMessageBatchRequestEntry> entries = new ArrayList<SendMessageBatchRequestEntry>();
        // Entries are built and checked in list order, and a missing id or body aborts the whole
        // batch before anything is sent; delay must be a number or the cast fails.
        for(Map<String,Object> m : messages) {
            SendMessageBatchRequestEntry req = new SendMessageBatchRequestEntry();
            Number delay = (Number) m.get("delay");
            String id = (String) m.get("id");
            String body = (String) m.get("body");
            if (delay != null)
                req.withDelaySeconds(delay.intValue());
            if (id == null)
                throw new IllegalArgumentException("message id missing");
            req.withId(id);
            if (body == null)
                throw new IllegalArgumentException("message body missing");
            req.withMessageBody(body);
            entries.add(req);
        }
        SendMessageBatchRequest req = new SendMessageBatchRequest(queue_url,entries);
        SendMessageBatchResult res = getClient().sendMessageBatch(req);

        // convert each failed and each successful result entry into a map
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        // Failed entries are listed before successful ones, so the result is not in the order of
        // the input; match results by "id".
        List<BatchResultErrorEntry> failed = res.getFailed();
        for (BatchResultErrorEntry f : failed) {
            Map<String,Object> ent = new HashMap<String,Object>();
            ent.put("failed",Boolean.TRUE);
            ent.put("id",f.getId());
            ent.put("code",f.getCode());
            ent.put("message",f.getMessage());
            ent.put("senderFault",f.isSenderFault());
            list.add(ent);
        }
        List<SendMessageBatchResultEntry> successful = res.getSuccessful();
        for (SendMessageBatchResultEntry s : successful) {
            Map<String,Object> ent = new HashMap<String,Object>();
            ent.put("failed",Boolean.FALSE);
            ent.put("id",s.getId());
            ent.put("messageId",s.getMessageId());
            ent.put("bodyMD5",s.getMD5OfMessageBody());
            list.add(ent);
        }
        return  list;
    }


    /**
     * Retrieve message from the queue
     *
     * @param name queue name
     * @param visibility_timeout visibility timeout in seconds. When zero, the default value is used
     * @param max_no_of_messages max number of messages to return from queue using this single receive request. When zero, the default value is used
     * @return list of messages received
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */

    public List<Map<String,String>> receiveMessages(String name, int visibility_timeout, int max_no_of_messages) throws AmazonServiceException, AmazonClientException {
        String queue_url = getQueueUrl(name);
        ReceiveMessageRequest req = new ReceiveMessageRequest(queue_url);
        ReceiveMessageResult res;
        // Each value is sent only when positive, so zero or negative leaves the service default;
        // the four branches cover every combination.
        if (visibility_timeout > 0 && max_no_of_messages > 0) {
            res = getClient().receiveMessage(
                    req.withVisibilityTimeout(visibility_timeout).withMaxNumberOfMessages(max_no_of_messages));
        } else if (visibility_timeout > 0) {
            res = getClient().receiveMessage( req.withVisibilityTimeout(visibility_timeout) );
        } else if (max_no_of_messages > 0) {
            res = getClient().receiveMessage( req.withMaxNumberOfMessages(max_no_of_messages));
        } else {
            res = getClient().receiveMessage( req );
        }

        List<Map<String,String>> ret = new LinkedList<Map<String,String>>();
        for(Message m : res.getMessages()) {
            Map<String,String> item = new HashMap<String,String>();
            item.put("body",m.getBody());
            item.put("id",m.getMessageId());
            // The handle, not the message id, is what deleteMessage needs to remove this message.
            item.put("handle",m.getReceiptHandle());
            ret.add(item);
        }
        return ret;
    }


    /**
     * Retrieve message from the queue
     *
     * @param name queue name
     * @return list of messages received
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public List<Map<String,String>> receiveMessages(String name) throws AmazonServiceException, AmazonClientException {
        return receiveMessages(name,0,0);
    }

    /**
     * Delete message from the queue
     * @param name queue name
     * @param handle handle returned from the receive message operation
     * @throws com.amazonaws.AmazonServiceException
     * @throws com.amazonaws.AmazonClientException
     */
    public void deleteMessage(String name, String handle) throws AmazonServiceException, AmazonClientException {
        String queue_url = getQueueUrl(name);
        // The handle must come from a receive on this same queue.
        DeleteMessageRequest req = new DeleteMessageRequest(queue_url,handle);
        getClient().deleteMessage(req);
    }



}
