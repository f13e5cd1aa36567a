/*
 * Holds one EC2 client in a static field; the first constructor builds it from its credentials,
 * and every later instance shares it through getDB().
 */
package com.zaltazo.aws_script.objects;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;

import java.util.logging.Logger;

public class EC2 {

	private final static Logger log = Logger.getLogger(EC2.class.getName());
	private static AmazonEC2Client ec2;

	public EC2(AWSCredentials credentials) {
		if(ec2==null)
			ec2 = new AmazonEC2Client(credentials);
	}

	public static AmazonEC2Client getDB() {
		return ec2;
	}

}
