/*
 * Holds a single Amazon SNS client shared by every instance, built from the credentials given to
 * the first constructor call and returned by getClient.
 */
package com.zaltazo.aws_script.objects;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;

import java.util.logging.Logger;

/**
 * Amazon SNS
 */
public class SNS {

    private static final Logger log = Logger.getLogger(SNS.class.getName());

    private static AmazonSNSClient sns;

    public SNS(AWSCredentials credentials) {
        // Once a client exists, credentials passed to later constructor calls are ignored.
        if (sns == null) {
            sns = new AmazonSNSClient(credentials);
        }
    }

    /**
     * Returns null until an SNS instance has been constructed.
     */
    public static AmazonSNSClient getClient() {
        return sns;
    }


}
