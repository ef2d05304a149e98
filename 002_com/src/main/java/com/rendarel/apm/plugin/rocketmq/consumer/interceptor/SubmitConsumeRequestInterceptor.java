/*
 * Tracks the high-water mark of a consume service's request queue. After each submitConsumeRequest
 * it reads the queue's size and keeps the largest value seen in the service's attribute map, where
 * it outlives the call.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import java.util.Collection;

/**
 * submitConsumeRequest of a consume service: after each submit, keeps the largest size its
 * request queue (field 1) has reached in the service's attribute map (maxConsumeRequestQueueSize).
 */
public class SubmitConsumeRequestInterceptor implements Interceptor {

    private static final String MAX_QUEUE_SIZE = "maxConsumeRequestQueueSize";

    @Override
    public Object[] onStart(Object obj, Object[] params, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object obj, Object[] params, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object obj, Object[] params, Object ret, String className, String methodName) {
        try {
            // The casts expect an AttributeAccess whose field 1 is a Collection; anything else
            // throws and is logged.
            Collection<?> queue = (Collection<?>) ((AttributeAccess) obj).getLopsFileds()[1];
            int size = queue.size();
            // Locking the service makes the read-compare-write of the maximum atomic across
            // submitting threads; e.g. stored 8 with sizes 9 and 7 from two threads leaves 9.
            synchronized (obj) {
                Integer max = (Integer) TransformAccessUtils.getFromLopsAttributeMap(obj, MAX_QUEUE_SIZE);
                if (max == null || size > max) {
                    TransformAccessUtils.saveToLopsAttributeMap(obj, MAX_QUEUE_SIZE, size);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
