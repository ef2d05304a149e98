/*
 * Intercepts Redisson construction to record the library version before the call and, afterwards,
 * the deployment mode and node addresses from the Config passed as the first argument. onFinally
 * reads private server-config fields by name through getServerConfigByFieldName. It tries
 * single-server, sentinel, cluster and master-slave in that order and stops at the first one
 * present, handing its addresses and a mode label to the RedissonCollector singleton. Address
 * getters are first called directly; if they throw, they are re-invoked reflectively and their URI
 * results are turned into strings, so getters returning either String or URI are handled.
 */
package com.rendarel.apm.plugin.redisson.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redisson.collector.RedissonCollector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.redisson.Redisson;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.MasterSlaveServersConfig;
import org.redisson.config.SentinelServersConfig;
import org.redisson.config.SingleServerConfig;

public class RedissonConstructorInterceptor implements Interceptor{
    private static final Logger LOGGER = LogFactory.getLogger();
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        // collect version
        try {
            // The version is taken from the jar that holds the Redisson class; any failure is
            // logged and construction proceeds.
            String version = Util.getJarVersionFromProtectionDomain(Redisson.class.getProtectionDomain());
            RedissonCollector.setRedissonVersion(version);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE,"RedissonConstructorInterceptor",e);
        }
        return null;
    }

    /**
     * Errors thrown by the constructor are recorded only when the Redis collector is enabled.
     */
    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
        if (RedisCollector.getInstance().isEnable()) {
            TraceCollector.onError(throwable);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        // 获取mode，redisNodes属性,
        try {
            // 1. 判断mode
            SingleServerConfig singleServerConfig = (SingleServerConfig) getServerConfigByFieldName(args[0], "singleServerConfig");
            // A null field means this mode is not configured, so the next mode is checked.
            if (singleServerConfig != null) {
                String address = null;
                // When getAddress returns URI rather than String, the direct call fails to link
                // and throws, so the catch looks the method up by name and converts the URI with
                // toString.
                try {
                    address = singleServerConfig.getAddress();
                } catch (Throwable e) {
                    Method getAddress = SingleServerConfig.class.getMethod("getAddress");
                    Object uriAddress = getAddress.invoke(singleServerConfig);
                    address = ((URI)uriAddress).toString();
                }
                if (address != null) {
                    RedissonCollector.getInstance().setClusterNodes(Arrays.asList(address));
                }
                RedissonCollector.getInstance().mode("standalone");
                return;
            }
            SentinelServersConfig sentinelServersConfig = (SentinelServersConfig) getServerConfigByFieldName(args[0], "sentinelServersConfig");
            if (sentinelServersConfig != null) {
                List<String> sentinelAddressList = sentinelServersConfig.getSentinelAddresses();
                if (!sentinelAddressList.isEmpty()) {
                    try {
                        // The empty branch only forces the first element to be read as a String.
                        // If that throws, the catch re-reads the list reflectively as URIs and
                        // rebuilds it from each URI's toString.
                        if ("java.lang.String".equals(sentinelAddressList.get(0).getClass().getName())) {
                            // fails with a cast error when the list actually holds URIs
                        }
                    } catch (Throwable e) {
                        Method method = SentinelServersConfig.class.getMethod("getSentinelAddresses");
                        Object object1 = method.invoke(sentinelServersConfig);
                        List<URI> URIAddresses = (List<URI>) object1;
                        List<String> stringList = new ArrayList<String>();
                        for (URI uri : URIAddresses) {
                            stringList.add(uri.toString());
                        }
                        sentinelAddressList = stringList;
                    }
                }
                // An empty address list leaves the collector's nodes untouched, but the mode is
                // still set to sentinel.
                if (!sentinelAddressList.isEmpty()) {
                    RedissonCollector.getInstance().setClusterNodes(sentinelAddressList);
                }
                RedissonCollector.getInstance().mode("sentinel");
                return;
            }
            ClusterServersConfig clusterServersConfig = (ClusterServersConfig) getServerConfigByFieldName(args[0], "clusterServersConfig");
            if (clusterServersConfig != null) {
                List<String> clusterNodeAddressList = clusterServersConfig.getNodeAddresses();
                if (!clusterNodeAddressList.isEmpty()) {
                    try {
                        // This is the same String-versus-URI probe as the sentinel branch, applied
                        // to cluster node addresses.
                        if ("java.lang.String".equals(clusterNodeAddressList.get(0).getClass().getName())) {
                            // fails with a cast error when the list actually holds URIs
                        }
                    } catch (Throwable e) {
                        Method method = ClusterServersConfig.class.getMethod("getNodeAddresses");
                        Object object1 = method.invoke(clusterServersConfig);
                        List<URI> URIAddresses = (List<URI>) object1;
                        List<String> stringList = new ArrayList<String>();
                        for (URI uri : URIAddresses) {
                            stringList.add(uri.toString());
                        }
                        clusterNodeAddressList = stringList;
                    }
                }

                if (!clusterNodeAddressList.isEmpty()) {
                    RedissonCollector.getInstance().setClusterNodes(clusterNodeAddressList);
                }
                RedissonCollector.getInstance().mode("cluster");
                return;
            }
            MasterSlaveServersConfig masterSlaveServersConfig = (MasterSlaveServersConfig) getServerConfigByFieldName(args[0], "masterSlaveServersConfig");
            // With none of the four configs present, neither nodes nor mode are recorded.
            if (masterSlaveServersConfig == null) {
                return;
            }
            //redisNodes getMasterAddress, getSlaveAddresses
            List<String> allAddress = new ArrayList<String>();
            // The master address goes first in the node list, followed by the slaves in the set's
            // iteration order.
            String masterAddress = null;
            try {
                masterAddress = masterSlaveServersConfig.getMasterAddress();
            } catch (Throwable e) {
                Method method = MasterSlaveServersConfig.class.getMethod("getMasterAddress");
                Object object1 = method.invoke(masterSlaveServersConfig);
                URI uriAddress = (URI) object1;
                masterAddress = uriAddress.toString();
            }
            if (masterAddress != null) {
                allAddress.add(masterAddress);
            }
            Set<String> slaveAddresses = new HashSet<String>();
            // Slave addresses get the same direct-then-reflective treatment, and the initial empty
            // set is replaced on both paths.
            try {
                slaveAddresses = masterSlaveServersConfig.getSlaveAddresses();
            } catch (Throwable e) {
                Method method = MasterSlaveServersConfig.class.getMethod("getSlaveAddresses");
                Object object1 = method.invoke(masterSlaveServersConfig);
                Set<URI> URIAddress = (Set<URI>)object1;
                Set<String> stringSet = new HashSet<String>();
                for (URI uriAddress : URIAddress) {
                    stringSet.add(uriAddress.toString());
                }
                slaveAddresses = stringSet;
            }
            if (!slaveAddresses.isEmpty()) {
                allAddress.addAll(slaveAddresses);
            }
            // Unlike the other branches, this sets the node list even when it is empty.
            RedissonCollector.getInstance().setClusterNodes(allAddress);
            RedissonCollector.getInstance().mode("master_slave");
        } catch (Throwable throwable) {
            // Any failure, including an empty args array, is logged rather than thrown into the
            // application.
            LOGGER.log(Level.SEVERE, "Failed to AFTER process. {}", throwable);
        }
    }

    /**
     * Casts the argument to Config and reads the named field from its runtime class with
     * accessibility forced. Only fields declared directly on that class are found. Any failure is
     * logged and returns null, which callers treat as that mode being absent.
     */
    private Object getServerConfigByFieldName(Object args, String fieldName) {
        Field field = null;
        Object object = null;
        try {
            Config config = (Config) args;
            field = config.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            object = field.get(config);
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "Failed to AFTER process. {}", throwable);
            return null;
        }
        return object;
    }

}
