/*
 * Exercises the S3 service object against the stub server, whose endpoint start sets once on the
 * S3 client. Scripts cover buckets, objects, access lists and presigned URLs, and the last test
 * calls the Java object directly for its argument checks. Each test uses its own bucket, bucket-1
 * to bucket-4, because the stub keeps them for the whole class.
 */
package com.zaltazo.aws_script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zaltazo.aws_script.objects.S3;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.Stubs;

public class S3Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Awsjs.script("AWSManager.getInstance('S3').getS3().setEndpoint('" + Stubs.startS3(0) + "')");
	}

	@AfterClass
	public static void stop() throws Exception {
		Stubs.stop();
	}

	@Test
	public void buckets() throws Exception {
		// bucketExists is false before createBucket and after deleteBucket, and the new bucket
		// shows up in listBuckets.
		assertEquals("false bucket-1 true\ntrue\nfalse\n", Awsjs.script("""
				var s3 = AWSManager.getInstance('S3');
				println(s3.bucketExists('bucket-1'), ' ', s3.createBucket('bucket-1').get('name'), ' ', s3.bucketExists('bucket-1'));
				var all = s3.listBuckets(), names = [];
				for (var i = 0; i < all.size(); i++) names.push(all.get(i).get('name'));
				println(names.indexOf('bucket-1') >= 0);
				s3.deleteBucket('bucket-1');
				println(s3.bucketExists('bucket-1'));
				"""));
	}

	@Test
	public void objects() throws Exception {
		File f = tmp.newFile("up.txt");
		Files.writeString(f.toPath(), "from file");
		// Sizes are bytes: 'from file' is 9, and the string with the accented e is 4 in UTF-8
		// because that letter takes two; the copy keeps the etag of str.txt, and the listing comes
		// back sorted by name.
		assertEquals("true true\ncopy.txt 4,file.txt 9,str.txt 4\nfile.txt 9,str.txt 4\n", Awsjs.script("""
				var s3 = AWSManager.getInstance('S3');
				s3.createBucket('bucket-2');
				var put = s3.putFile('bucket-2', 'file.txt', '%s'), str = s3.putString('bucket-2', 'str.txt', 'h\u00e9!');
				var copy = s3.copyObject('bucket-2', 'str.txt', 'bucket-2', 'copy.txt');
				println(put.get('etag') != null, ' ', copy.get('etag') == str.get('etag'));
				function names() {
					var l = s3.listObjects('bucket-2'), r = [];
					for (var i = 0; i < l.size(); i++) r.push(l.get(i).get('name') + ' ' + l.get(i).get('size'));
					return r.join();
				}
				println(names());
				s3.deleteObject('bucket-2', 'copy.txt');
				println(names());
				""".formatted(f.getPath())));
	}

	@Test
	public void access() throws Exception {
		// everyone keeps only grants whose grantee text names the AllUsers group; public read adds
		// READ, public read and write adds READ and WRITE, and the object grant adds READ.
		assertEquals("READ\nREAD,WRITE\nREAD\n", Awsjs.script("""
				var s3 = AWSManager.getInstance('S3');
				s3.createBucket('bucket-3');
				s3.putString('bucket-3', 'k', 'v');
				function everyone(acl) {
					var l = acl.get('acl'), r = [];
					for (var i = 0; i < l.size(); i++)
						if (/AllUsers/.test(l.get(i).get('grantee'))) r.push(l.get(i).get('permission'));
					return r.sort().join();
				}
				s3.setBucketPublicRead('bucket-3');
				println(everyone(s3.getBucketAcl('bucket-3')));
				s3.setBucketPublicReadWrite('bucket-3');
				println(everyone(s3.getBucketAcl('bucket-3')));
				s3.setObjectPublicRead('bucket-3', 'k');
				println(everyone(s3.getObjectAcl('bucket-3', 'k')));
				"""));
	}

	@Test
	public void presignedUrls() throws Exception {
		// The PUT URL carries its own authorization: a plain HttpURLConnection uploads through it,
		// and the GET URL made by a later script reads the same bytes back.
		String put_url = Awsjs.script("""
				var s3 = AWSManager.getInstance('S3');
				s3.createBucket('bucket-4');
				print(s3.generatePutUrl('bucket-4', 'u.txt', 60));
				""");
		HttpURLConnection put = (HttpURLConnection) new URL(put_url).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.getOutputStream().write("put by url".getBytes());
		assertEquals(200, put.getResponseCode());
		String get_url = Awsjs.script("print(AWSManager.getInstance('S3').generateGetUrl('bucket-4', 'u.txt', 60))");
		assertEquals("put by url", new String(new URL(get_url).openStream().readAllBytes()));
	}

	@Test
	public void rejectsMissingNamesAndFiles() {
		S3 s3 = (S3) Awsjs.service("S3");
		// Null bucket, key or target names are refused with IllegalArgumentException, as is a file
		// that does not exist, whose message is checked.
		assertThrows(IllegalArgumentException.class, () -> s3.getObjectAcl(null, "k"));
		assertThrows(IllegalArgumentException.class, () -> s3.generateGetUrl("b", null, 1));
		assertThrows(IllegalArgumentException.class, () -> s3.copyObject("b", "k", "b", null));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> s3.putFile("b", "k", tmp.getRoot() + "/none.txt"));
		assertTrue(e.getMessage().contains("does not exists"));
	}
}
