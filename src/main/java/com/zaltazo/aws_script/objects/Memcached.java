package com.zaltazo.aws_script.objects;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.BinaryConnectionFactory;
import net.spy.memcached.MemcachedClient;

public class Memcached {

	private final static Logger log = Logger.getLogger(Memcached.class
			.getName());
	/**
	 * Held here, as a logger no one holds may be collected and lose the level set on it.
	 */
	private final static Logger spy_log = Logger.getLogger("net.spy.memcached");
	/**
	 * One client is shared by all instances; later constructor calls ignore their servers and
	 * binary arguments until stop().
	 */
	private static MemcachedClient memc;

	public Memcached(String servers, boolean binary)
			throws IOException {
		// Runs on every construction and silences all client library logging, before the client
		// logs its connection.
		spy_log.setLevel(Level.OFF);
		if (memc == null)
			if (binary)
				memc = new MemcachedClient(new BinaryConnectionFactory(),
						AddrUtil.getAddresses(servers));
			else
				memc = new MemcachedClient(AddrUtil.getAddresses(servers));
	}

	public boolean set(String key, int secs, Object o) throws Exception {
		Future<Boolean> ret = memc.set(key, secs, o);
		// Blocks until the server replies; false means the store was refused.
		return ret.get();
	}

	public Object get(String key) throws Exception {
		return memc.get(key);
	}

	public void stop() {
		// The stopped client is dropped, so the next instance builds a new one; a stop on an
		// instance that shared it finds nothing left to stop.
		if (memc != null) {
			memc.shutdown();
			memc = null;
		}
	}

}
