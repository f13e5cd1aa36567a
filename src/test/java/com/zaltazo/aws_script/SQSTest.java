/*
 * Exercises the SQS service object against the stub server: queues with their attributes, and
 * sending, receiving and deleting messages with delays and visibility timeouts, timed with sleep.
 * The last test checks that sendMessages refuses entries without an id or a body.
 */
package com.zaltazo.aws_script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zaltazo.aws_script.objects.SQS;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Stubs;

public class SQSTest {

	@BeforeClass
	public static void start() throws Exception {
		Awsjs.script("AWSManager.getInstance('SQS').getClient().setEndpoint('" + Stubs.startSQS(0) + "')");
	}

	@AfterClass
	public static void stop() throws Exception {
		Stubs.stop();
	}

	@Test
	public void queues() throws Exception {
		// createQueue on an existing name gives back the same URL, also for 'timed' with another
		// VisibilityTimeout, and getQueueUrl throws once the queue is deleted.
		assertEquals("true true\n15\ntrue\n25\ndeleted\n", Awsjs.script("""
				var sqs = AWSManager.getInstance('SQS');
				var url = sqs.createQueue('plain');
				println(url == sqs.getQueueUrl('plain'), ' ', url == sqs.createQueue('plain'));
				var url2 = sqs.createQueue('timed', {VisibilityTimeout: '15'});
				println(sqs.getQueueInfo('timed').get('VisibilityTimeout'));
				println(sqs.createQueue('timed', {VisibilityTimeout: '20'}) == url2);
				sqs.setQueueInfo('timed', {VisibilityTimeout: '25'});
				println(sqs.getQueueInfo('timed').get('VisibilityTimeout'));
				sqs.deleteQueue('timed');
				try { sqs.getQueueUrl('timed'); println('still there'); } catch (e) { println('deleted'); }
				"""));
	}

	@Test
	public void messages() throws Exception {
		// 'later' waits 3 seconds, and the second batch entry holds a character the queue refuses,
		// so only a is sent. The first receive hides one and two for 1 second, so the next receive
		// is empty; after 1.1 seconds they come back and are deleted, and after 2 more, 3.1 in
		// all, 'later' is the only one left.
		assertEquals("true\na sent,b failed\none,two\n\none,two\nlater\n", Awsjs.script("""
				var sqs = AWSManager.getInstance('SQS');
				sqs.createQueue('msgs');
				println(sqs.sendMessage('msgs', 'one') != null);
				sqs.sendMessage('msgs', 'later', 3);
				var res = sqs.sendMessages('msgs', [{id: 'a', body: 'two', delay: 0}, {id: 'b', body: 'bad \\uFFFF'}]), r = [];
				for (var i = 0; i < res.size(); i++) r.push(res.get(i).get('id') + (res.get(i).get('failed') ? ' failed' : ' sent'));
				println(r.sort().join());
				function receive(visibility, max, remove) {
					var l = sqs.receiveMessages('msgs', visibility, max), r = [];
					for (var i = 0; i < l.size(); i++) {
						r.push(l.get(i).get('body'));
						if (remove) sqs.deleteMessage('msgs', l.get(i).get('handle'));
					}
					return r.sort().join();
				}
				println(receive(1, 10));
				println(receive(0, 0));
				sleep(1100);
				println(receive(1, 10, true));
				sleep(2000);
				println(receive(1, 10));
				"""));
	}

	@Test
	public void batchNeedsIdAndBody() throws Exception {
		SQS sqs = (SQS) Awsjs.service("SQS");
		sqs.createQueue("checked");
		assertEquals("message id missing", assertThrows(IllegalArgumentException.class,
				() -> sqs.sendMessages("checked", List.of(Map.<String, Object>of("body", "b")))).getMessage());
		assertEquals("message body missing", assertThrows(IllegalArgumentException.class,
				() -> sqs.sendMessages("checked", List.of(Map.<String, Object>of("id", "i")))).getMessage());
		// Neither refused batch leaves a message behind, so the queue stays empty.
		assertEquals(0, sqs.receiveMessages("checked").size());
	}
}
