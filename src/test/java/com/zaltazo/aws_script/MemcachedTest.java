/*
 * Sets and reads a key on the Memcached stub from scripts run by the ./awsjs launcher, once in the
 * text and once in the binary protocol, each in a JVM of its own.
 */
package com.zaltazo.aws_script;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Stubs;

public class MemcachedTest {

	private static String server;

	@BeforeClass
	public static void start() throws Exception {
		server = Stubs.startMemcached(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		Stubs.stop();
	}

	@Test
	public void setAndGetInTextAndBinaryProtocol() throws Exception {
		// one JVM a protocol, as the client is shared by all instances
		for (String binary : new String[] { "false", "true" }) {
			// The key name carries the protocol so the two runs do not meet on the one stub
			// server; the second Memcached object reads the value the first stored before stop,
			// and 'none', never set, gives null.
			String[] res = Awsjs.launch("-e", "var m = new Packages.com.zaltazo.aws_script.objects.Memcached('"
					+ server + "', " + binary + ");"
					+ "println(m.set('key-" + binary + "', 60, 'value'), ' ', m.get('key-" + binary + "'), ' ', m.get('none'));"
					+ "m.stop(); m = new Packages.com.zaltazo.aws_script.objects.Memcached('" + server + "', " + binary + ");"
					+ "println(m.get('key-" + binary + "')); m.stop();");
			assertEquals("0", res[0]);
			assertEquals("true value null\nvalue\n", res[1]);
		}
	}
}
