/*
 * After a cluster slot cache is renewed, works out which nodes still serve at least one slot and
 * reports their keys to JedisCollector. The first captured field is a map from node key to pool,
 * and the second holds the slot-to-pool assignments as either a Map or an array. A node counts if
 * its pool equals the pool of any slot.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.jedis.collector.JedisCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RenewClusterSlotsInterceptor implements Interceptor {
	
	@SuppressWarnings("unchecked")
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
		AttributeAccess cache = (AttributeAccess) obj;

		// A set, because many slots share one node's pool and each key should be reported once.
		Set<String> nodeSet = new HashSet<String>();
		Object[] fieldObjects = cache.getLopsFileds();
		Map<String, Object> nodes = (Map) fieldObjects[0];
		if (fieldObjects[1] instanceof Map){
			Map<Integer, Object> slots = (Map) fieldObjects[1];
			for (Object pool : slots.values()) {
				for (Map.Entry<String, Object> node : nodes.entrySet()) {
					// Every node is compared against every slot's pool, so the cost grows with
					// slots times nodes.
					if (node.getValue().equals(pool)) {
						nodeSet.add(node.getKey());
					}
				}
			}
		} else if (fieldObjects[1] instanceof Object[]){
			// For the array form, each element is the pool for the slot at that index.
			Object[] slots = (Object[]) fieldObjects[1];
			for (Object pool : slots) {
				for (Map.Entry<String, Object> node : nodes.entrySet()) {
					if (node.getValue().equals(pool)) {
						nodeSet.add(node.getKey());
					}
				}
			}
		}

		// If the second field is neither form, an empty list is still reported.
		JedisCollector.getInstance().onClusterSwitch(new ArrayList<String>(
				nodeSet));
	}

	@Override
	public void onError(Object obj, Object[] args, Throwable throwable, String className, String methodName) {

	}
}
