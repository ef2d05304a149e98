/*
 * After a sentinel-managed pool is initialised for a master, registers that master's address with
 * its GenericObjectPool in JedisCollector. It then reports the master as the only current node.
 * The pool is the instance itself when it is a GenericObjectPool. Otherwise it is the first
 * non-null of the first two captured fields.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.plugin.jedis.collector.JedisCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPool;

import redis.clients.jedis.HostAndPort;

public class SentinelInitPoolInterceptor implements Interceptor {
	
	private static final Logger LOGGER = LogFactory.getLogger();
	
	@Override
	public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
		return new Object[0];
	}

	@Override
	public void onFinally(Object obj, Object[] args, Object retVal, String className,
			String methodName) {
		if (!(obj instanceof AttributeAccess)) {
			return;
		}
		GenericObjectPool genericObjectPool = null;
		if (obj instanceof GenericObjectPool) {
			genericObjectPool = (GenericObjectPool) obj;
		} else {
			Object[] fieldObjects = ((AttributeAccess) obj).getLopsFileds();
			// The first field is used when set, and the second serves as a fallback.
			Object poolField = fieldObjects[0] != null ? fieldObjects[0] : fieldObjects[1];
			if (poolField instanceof GenericObjectPool) {
				genericObjectPool = (GenericObjectPool) poolField;
			} else {
				LOGGER.info("GenericObjectPool not found in jedis pool.");
			}
		}
		// The first argument must be the master's HostAndPort, and its string form becomes the
		// registration key.
		HostAndPort master = (HostAndPort) args[0];
		String masterKey = master.toString();
		// Registration goes ahead even when no pool was found, in which case the pool passed is
		// null.
		JedisCollector.getInstance().onJedisPoolCreated(masterKey, genericObjectPool);
		Set<String> nodeSet = new HashSet<String>();
		// A sentinel setup has a single active master, so the reported node list holds just this
		// one key.
		nodeSet.add(masterKey);
		JedisCollector.getInstance().onClusterSwitch(new ArrayList<String>(
				nodeSet));
	}

	@Override
	public void onError(Object obj, Object[] args, Throwable throwable, String className, String methodName) {

	}
}
