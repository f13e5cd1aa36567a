/*
 * Runs one script that takes the SNS and EC2 clients through AWSManager, expecting the SDK classes
 * AmazonSNSClient and AmazonEC2Client and the very same client object from a second getInstance
 * call.
 */
package com.zaltazo.aws_script;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClientsTest {

	@Test
	public void snsAndEc2HandOutTheSharedClient() throws Exception {
		assertEquals("com.amazonaws.services.sns.AmazonSNSClient true\ncom.amazonaws.services.ec2.AmazonEC2Client true\n",
				Awsjs.script("""
						var sns = AWSManager.getInstance('SNS').getClient();
						println(sns.getClass().getName(), ' ', sns === AWSManager.getInstance('SNS').getClient());
						var ec2 = AWSManager.getInstance('EC2').getDB();
						println(ec2.getClass().getName(), ' ', ec2 === AWSManager.getInstance('EC2').getDB());
						"""));
	}
}
