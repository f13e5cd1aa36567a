/*
 * Runs a JavaScript file or inline script against AWS service objects from the command line. main
 * parses the -v, -d and -e options and picks the script source. It loads credentials from a
 * properties file in the user's home directory when that file exists. It then opens a Rhino
 * context whose global scope holds print, println and sleep from MyMethods. The script sees the
 * System.out stream as out and a single AwsManager as AWSManager, and uses that manager to get
 * credentialed service objects by type name.
 */
package com.zaltazo.aws_script;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.PropertiesCredentials;
import com.zaltazo.aws_script.objects.DynamoDB;
import com.zaltazo.aws_script.objects.EC2;
import com.zaltazo.aws_script.objects.Memcached;
import com.zaltazo.aws_script.objects.S3;
import com.zaltazo.aws_script.objects.SNS;
import com.zaltazo.aws_script.objects.SQS;
import com.zaltazo.aws_script.objects.SimpleDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

/**
 * Cmd line tool to manage different aws services
 */
public class main {
	private static final Logger log = Logger.getLogger(main.class.getName());
	/**
	 * Holds credentials and caches one service object per type name. getInstance works only after
	 * a setCredentials call, and main makes that call only when the properties file exists, so
	 * otherwise a script must set credentials itself through AWSManager.
	 */
	public static class AwsManager { 
		private final Logger log = Logger.getLogger(AwsManager.class.getName());
		SimpleDB simple_db;
		DynamoDB dynamo_db;
		EC2 ec2;
		SNS sns;
		SQS sqs;
		S3 s3;
		Memcached memcached;
		/**
		 * Null until a setCredentials overload runs; service objects created before a later change
		 * keep the credentials they were built with, because getInstance returns cached instances.
		 */
		private AWSCredentials credentials;
		
		/**
		 * returns instances of amazon service objects
		 * @param type - SimpleDB , S3, EC2 etc
		 * @return object for the specified service
		 */
		public Object getInstance(String type) {
			if (credentials==null) {
				throw new IllegalArgumentException("please call setCredentials() to init");
			}
			
			// Type names match exactly and case-sensitively: "s3" or null falls through to the
			// final exception, while a second "S3" call returns the same cached S3 object.
			if ("SimpleDB".equals(type)) {
				if (simple_db==null) {
					simple_db = new SimpleDB(credentials);
				}
				return simple_db;				
			} else if ("DynamoDB".equals(type)) {
				if (dynamo_db==null) {
					dynamo_db = new DynamoDB(credentials);
				}
				return dynamo_db;				
			} else if ("EC2".equals(type)) {
				if (ec2==null) {
					ec2 = new EC2(credentials);
				}
				return ec2;				
			} else if ("SQS".equals(type)) {
				if (sqs==null) {
					sqs = new SQS(credentials);
				}
				return sqs;				
			} else if ("SNS".equals(type)) {
				if (sns==null) {
					sns = new SNS(credentials);
				}
				return sns;				
			} else if ("S3".equals(type)) {
				if (s3==null) {
					s3 = new S3(credentials);
				}
				return s3;				
			} else {
				throw new IllegalArgumentException("can not create object of type:"+type);
			}
		}

		/**
		 * Set the credentials for accessing amazon WS
		 * @param access_key
		 * @param secret_key
		 */
		public void setCredentials(String access_key, String secret_key) {
			credentials = new BasicAWSCredentials(access_key, secret_key);
		}
		
		public void setCredentials(AWSCredentials credentials) {
			this.credentials = credentials;
		}
	}
	

	/**
	 * Args : 
	 * -v verbose
	 *  -d debug info
	 *  -e <jscode>
	 *  file.js 
	 *  
	 * @param args command line args
	 * @throws Exception
	 */
	public static void main(String args[]) throws Exception {
		String script = null;
		Options options = new Options();
		options.addOption("v", false, "verbose" );
		options.addOption("d", false, "debug info");
		OptionBuilder.withArgName( "script body" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "execute script body" );
		  
		Option opt =  OptionBuilder.create( "e" );
		options.addOption(opt);
		
		// With no arguments at all, the usage text is printed and the process exits with -1 before
		// any parsing.
		if (args==null || args.length==0) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("awsjs script.js", options);
			System.exit(-1);
		}
		CommandLineParser parser = new PosixParser();
		CommandLine cmd = null;
		try {
			 // Only unrecognized options are caught here; other commons-cli parse errors, such as
			 // -e given without a value, propagate out of main.
			 cmd = parser.parse( options, args);
		} catch (UnrecognizedOptionException e) {
			System.err.println("Error parsing command line params  "+e.getMessage());
			System.exit(-1);
		}
		
		// Verbose mode sends FINE records from the com.zaltazo logger tree to the console;
		// otherwise the two system properties select a no-op commons-logging log and a JDK logger
		// for the memcached client, set before any service object exists.
		if (cmd.hasOption("v")) {
			Logger root = Logger.getLogger("com.zaltazo");
			Handler handler = new ConsoleHandler();
			handler.setLevel(Level.FINE);
			root.addHandler(handler);
			root.setLevel(Level.FINE);			
		} else {			
			System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
			System.setProperty("net.spy.log.LoggerImpl", "net.spy.memcached.compat.log.SunLogger");
		}		     
		
		File script_file = null;
		// When -e is present, positional arguments are ignored and script_file stays null; the
		// evaluation branch below relies on this by testing script first.
		if (cmd.hasOption("e")) {
			script = cmd.getOptionValue("e");
			log.fine(script);
		} else {
			String[] other_args = cmd.getArgs();
			if (other_args==null || other_args.length==0) {
				System.err.println("Missing input file name");
				System.exit(-1);
			}
			// Only the first positional argument is used as the script file.
			script_file = new File(other_args[0]);
			if (!script_file.exists()) {
				System.err.println("No such file:"+script_file);
				System.exit(-1);
			}
		}
		
		AwsManager aws_manager = new AwsManager();
		
		String home_dir = System.getProperty("user.home");
		File credentials_file = new File(home_dir+"/.awsjs_credentials.properties");
		if (credentials_file.exists()) {
			aws_manager.setCredentials(new PropertiesCredentials(credentials_file));
			log.fine("Using credentials from " + home_dir + "/.awsjs_credentials.properties");
		}
		
		// Context.enter binds a Rhino context to the current thread; the Context.exit in the
		// finally block must pair with it.
		Context cx = Context.enter();
		cx.setWrapFactory(new EnhancedWrapFactory());
		
		try {
			MyMethods my_methods = new MyMethods();
			my_methods.defineFunctionProperties(MyMethods.exported_names,
					MyMethods.class, ScriptableObject.DONTENUM);
			// The standard JavaScript globals are installed onto my_methods, so print, println and
			// sleep sit beside them; the ImporterTopLevel scope below gets sc as its parent, so
			// names not found there resolve in sc.
			Scriptable sc = cx.initStandardObjects(my_methods);
			
			Scriptable scope = new ImporterTopLevel(cx);
			
			//chain the two scopes;
			scope.setParentScope(sc);			
			
			// export JAVA object System.out to JS                  
			Object wrappedOut = Context.javaToJS(System.out, scope);            
			// out and AWSManager go on the inner scope, so a script can call, for example,
			// AWSManager.getInstance("S3") directly.
			ScriptableObject.putProperty(scope, "out", wrappedOut);
			// add the singleton AwsManager to JS scope
			ScriptableObject.putProperty(scope, "AWSManager", aws_manager);
						
			// Now we evaluate the script. We'll ignore the result.
			if (script!=null) {
				cx.evaluateString(scope, script, "CommandLineScript", 1, null);
			} else {
				try (BufferedReader script_reader = new BufferedReader(new FileReader(script_file))) {
					cx.evaluateReader(scope, script_reader, script_file.getName(), 1, null);
				}
			}
		} catch (WrappedException e) {
			// Exceptions thrown by Java code that the script calls arrive wrapped; the inner
			// throwable is printed, with a stack trace only under -d, and main then returns
			// normally.
			Throwable t = e.getWrappedException();
			System.err.println(t.toString());
			if (cmd.hasOption("d")) {
				t.printStackTrace();
			}
		} catch (Exception e) {
			System.err.println(e.toString());
			if (cmd.hasOption("d")) {
				e.printStackTrace();
			}	
		} finally {
			Context.exit();
		}
	}
	
	/**
	 * Supplies the script's global functions; each uses the Rhino signature (Context, Scriptable,
	 * Object[], Function) that defineFunctionProperties binds to.
	 */
	public static class MyMethods extends ScriptableObject {
        public String getClassName() {
            return "IntroducedMethods";
        }

        /**
         * Each name must match a public static method of this class with that signature.
         */
        public final static String[] exported_names = {
            "print",
            "println",
            "sleep"
            };

        public static void sleep(Context cx, Scriptable thisObj,
        		  Object[] args, Function funObj) {
        	if (args==null || args.length==0) {
        		return ;
        	}
        	// The first argument must arrive as a Number, so a non-numeric value raises
        	// ClassCastException; an interrupt ends the sleep early and is swallowed.
        	Number n = (Number)args[0];
        	try {
        	  Thread.sleep(n.longValue());
        	} catch (InterruptedException e) {}        	
        }
        
        public static void print(Context cx, Scriptable thisObj,
	            Object[] args, Function funObj) {
        	// Each argument is converted with JavaScript string rules and written with no
        	// separator, so print("a", 1) writes "a1".
        	for (int i = 0; i < args.length; i++) {
	            String s = Context.toString(args[i]);
	            System.out.print(s);
	        }
	    }
        
        public static void println(Context cx, Scriptable thisObj,
	            Object[] args, Function funObj) {
        	// Reuses print and then ends the line, so println() with no arguments writes only a
        	// newline.
        	print(cx, thisObj, args, funObj);
        	System.out.println();
	    }
    }

	    
}
