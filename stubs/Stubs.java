/*
 * Local stand-ins for the hosts awsjs talks to, so that scripts and tests run on this machine:
 * S3 on s3proxy (in memory), SQS on ElasticMQ, memcached from Debian's package, and SimpleDB and
 * DynamoDB (2011-12-05) on the small servers beside this file.
 * Tests start them in-process on free ports; main(), run by stubs/start, starts them on fixed
 * loopback ports and prints the line a script uses to point its client at each.
 */
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.gaul.s3proxy.S3Proxy;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.nio2blob.TransientNio2BlobStore;

public class Stubs {

	private static final List<AutoCloseable> running = new ArrayList<AutoCloseable>();

	/** Starts s3proxy on the port (0: a free one) and returns its endpoint. */
	public static String startS3(int port) throws Exception {
		// the old SDK sends path-style requests only when the endpoint host is an IP
		S3Proxy s3 = S3Proxy.builder().blobStore(new TransientNio2BlobStore())
				.endpoint(URI.create("http://127.0.0.1:" + port))
				.awsAuthentication(AuthenticationType.NONE, null, null).stopTimeout(0).build();
		s3.start();
		while (!"STARTED".equals(s3.getState())) {
			Thread.sleep(10);
		}
		running.add(s3::stop);
		return "http://127.0.0.1:" + s3.getPort();
	}

	/** Starts ElasticMQ on the port (0: a free one) and returns its endpoint. */
	public static String startSQS(int port) {
		SQSRestServer sqs = (port == 0 ? SQSRestServerBuilder.withDynamicPort() : SQSRestServerBuilder.withPort(port))
				.withInterface("127.0.0.1").start();
		running.add(sqs::stopAndWait);
		return "http://127.0.0.1:" + sqs.waitUntilStarted().localAddress().getPort();
	}

	/** Starts the SimpleDB stand-in on the port (0: a free one) and returns its endpoint. */
	public static String startSimpleDB(int port) throws Exception {
		return serve(port, new SimpleDBStub()::handle);
	}

	/** Starts the DynamoDB stand-in on the port (0: a free one) and returns its endpoint. */
	public static String startDynamoDB(int port) throws Exception {
		return serve(port, new DynamoDBStub()::handle);
	}

	private static String serve(int port, HttpHandler handler) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
		running.add(() -> server.stop(0));
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** An error a stand-in answers with: its code and message. */
	static class Fault extends Exception {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Starts a memcached server on the port (0: a free one) and returns its "host:port". */
	public static String startMemcached(int port) throws Exception {
		if (port == 0) {
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
		}
		List<String> cmd = new ArrayList<String>(List.of("memcached", "-l", "127.0.0.1", "-p", String.valueOf(port)));
		if ("root".equals(System.getProperty("user.name"))) {
			cmd.addAll(List.of("-u", "root"));
		}
		Process memcached = new ProcessBuilder(cmd).inheritIO().start();
		running.add(memcached::destroy);
		for (int tries = 0; ; tries++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return "127.0.0.1:" + port;
			} catch (java.io.IOException e) {
				if (tries == 100 || !memcached.isAlive()) throw e;
				Thread.sleep(50);
			}
		}
	}

	/** Stops every server started so far. */
	public static void stop() throws Exception {
		for (AutoCloseable server : running) {
			server.close();
		}
		running.clear();
	}

	/** Starts every stand-in on its fixed port and stays in the foreground until stopped. */
	public static void main(String[] args) throws Exception {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stop();
			} catch (Exception e) {
			}
		}));
		System.out.println("AWSManager.setCredentials('test', 'test');");
		System.out.println("AWSManager.getInstance('S3').getS3().setEndpoint('" + startS3(9000) + "');");
		System.out.println("AWSManager.getInstance('SQS').getClient().setEndpoint('" + startSQS(9324) + "');");
		System.out.println("AWSManager.getInstance('SimpleDB').getDB().setEndpoint('" + startSimpleDB(8081) + "');");
		System.out.println("AWSManager.getInstance('DynamoDB').getDB().setEndpoint('" + startDynamoDB(8000) + "');");
		System.out.println("new Packages.com.zaltazo.aws_script.objects.Memcached('" + startMemcached(11211) + "', false);");
		System.out.println("stand-ins running; Ctrl-C stops them");
		Thread.currentThread().join();
	}
}
