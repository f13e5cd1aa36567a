package com.zaltazo.aws_script;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs awsjs as a user does: main.main in this JVM, or the ./awsjs launcher as a child process.
 */
public class Awsjs {

	/** Runs main.main(args) and returns what it printed: { stdout, stderr }. */
	public static String[] run(String... args) throws Exception {
		// System.out and System.err belong to the whole JVM, so two runs at once would mix their
		// output. The finally block restores both streams even when main throws.
		PrintStream old_out = System.out, old_err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			main.main(args);
		} finally {
			System.setOut(old_out);
			System.setErr(old_err);
		}
		return new String[] { out.toString("UTF-8"), err.toString("UTF-8") };
	}

	/** Runs a script with test credentials set, expects no error and returns its stdout. */
	public static String script(String js) throws Exception {
		// Test credentials let AWSManager build services without reading a credentials file. Any
		// text on stderr fails the test.
		String[] res = run("-e", "AWSManager.setCredentials('test', 'test');\n" + js);
		assertEquals("", res[1]);
		return res[0];
	}

	/** The service object of the type, as AWSManager builds it for a script with test credentials. */
	public static Object service(String type) {
		main.AwsManager manager = new main.AwsManager();
		manager.setCredentials("test", "test");
		return manager.getInstance(type);
	}

	/** Runs ./awsjs as a child process and returns { exit code, stdout and stderr }. */
	public static String[] launch(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File("awsjs").getAbsolutePath());
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so the text keeps the order in which it was printed. The
		// stream is read to its end before waitFor, so a full pipe cannot block the child.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(p.waitFor()), text };
	}
}
