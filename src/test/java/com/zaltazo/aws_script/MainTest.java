/*
 * Checks awsjs from the user's side: script files and -e code run in this JVM through Awsjs.run,
 * which returns their output, while missing arguments, bad options and -v go through the ./awsjs
 * launcher so that exit codes and logged lines can be seen. It also covers where credentials come
 * from and the built-in print, sleep and out helpers.
 */
package com.zaltazo.aws_script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes text into a new file of the temporary folder and returns its path; TemporaryFolder
	 * refuses a name it has already made, so each name is used once per test.
	 */
	private String file(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	@Test
	public void runsScriptFileAndReportsScriptErrors() throws Exception {
		// println joins its arguments with nothing between them, so 'file' and 2 print as file2.
		assertEquals("file2\n", Awsjs.run(file("ok.js", "println('file', 1 + 1)"))[0]);

		String bad = file("bad.js", "println('before');\nthrow new Error('boom');");
		String[] res = Awsjs.run(bad);
		// The line printed before the throw still reaches stdout, and the error goes to stderr
		// without stack frames unless -d is given.
		assertEquals("before\n", res[0]);
		assertTrue(res[1], res[1].contains("boom"));
		assertFalse(res[1].contains("\tat "));
		assertTrue(Awsjs.run("-d", bad)[1].contains("\tat "));
	}

	@Test
	public void inlineCodeWinsOverFileName() throws Exception {
		String f = file("f.js", "println('file')");
		// With -e given, the file name after it is not run.
		assertEquals("inline\n", Awsjs.run("-e", "println('inline')", f)[0]);
	}

	@Test
	public void inputErrorsExitNonZero() throws Exception {
		// launch returns the exit code first and the merged stdout and stderr second.
		String[] res = Awsjs.launch();
		assertNotEquals("0", res[0]);
		assertTrue(res[1], res[1].contains("usage: awsjs script.js"));

		res = Awsjs.launch("nothing-here.js");
		assertNotEquals("0", res[0]);
		assertTrue(res[1], res[1].contains("No such file:nothing-here.js"));

		res = Awsjs.launch("-v");
		assertNotEquals("0", res[0]);
		assertTrue(res[1], res[1].contains("Missing input file name"));

		res = Awsjs.launch("-x", "a.js");
		assertNotEquals("0", res[0]);
		assertTrue(res[1], res[1].contains("Error parsing command line params"));
	}

	@Test
	public void verboseShowsFineLines() throws Exception {
		String[] res = Awsjs.launch("-v", "-e", "println('shown')");
		assertEquals("0", res[0]);
		assertTrue(res[1], res[1].contains("FINE: println('shown')"));
		assertEquals("shown\n", Awsjs.launch("-e", "println('shown')")[1]);
	}

	@Test
	public void credentialsAndServiceInstances() throws Exception {
		String each = "['SimpleDB', 'DynamoDB', 'EC2', 'SQS', 'SNS', 'S3'].forEach(function (t) {"
				+ " print(AWSManager.getInstance(t) === AWSManager.getInstance(t), ' '); });";
		// user.home is pointed at the temporary folder so no credentials file in the real home is
		// read; the first run, with no file there, asks for setCredentials, and the properties
		// file written next supplies the keys.
		String old_home = System.getProperty("user.home");
		try {
			System.setProperty("user.home", tmp.getRoot().getPath());
			String[] res = Awsjs.run("-e", each);
			assertTrue(res[1], res[1].contains("please call setCredentials() to init"));

			file(".awsjs_credentials.properties", "accessKey=from-file\nsecretKey=secret\n");
			assertEquals("true true true true true true ", Awsjs.run("-e", each)[0]);
		} finally {
			System.setProperty("user.home", old_home);
		}
		assertEquals("true true true true true true ", Awsjs.script(each));
		// An unknown service type reports its name on stderr.
		String[] res = Awsjs.run("-e", "AWSManager.setCredentials('k', 's'); AWSManager.getInstance('Foo')");
		assertTrue(res[1], res[1].contains("can not create object of type:Foo"));
	}

	@Test
	public void scriptBuiltIns() throws Exception {
		String out = Awsjs.script("print('a', 1, true); println(); println('b', 2.5);"
				+ "sleep(1); out.println('out');"
				+ "var s = new java.lang.StringBuilder('5').toString(), n = java.lang.Integer.valueOf(3);"
				+ "println(typeof s, ' ', s === '5', ' ', typeof n, ' ', n + 1);"
				+ "println(java.lang.Boolean.valueOf(false) ? 'wrapped' : 'plain');");
		// EnhancedWrapFactory turns the StringBuilder's string and the Integer into plain JS
		// values, so typeof gives string and number and n + 1 is 4, not '31'; Boolean false is
		// plain false too, so the ternary prints 'plain'.
		assertEquals("a1true\nb2.5\nout\nstring true number 4\nplain\n", out);
	}
}
