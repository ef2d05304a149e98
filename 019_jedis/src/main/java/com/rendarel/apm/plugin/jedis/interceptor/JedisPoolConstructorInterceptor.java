/*
 * Records each Jedis pool against the Redis address it connects to, once the pool's constructor
 * has finished. The constructor reads the Jedis jar version and hands it to JedisCollector. After
 * construction, onFinally takes the address from the constructor arguments: either a HostAndPort,
 * or an IP-looking string followed by an integer port. It then registers that address with the
 * pool's GenericObjectPool, which is either the instance itself or its first captured field. The
 * address is also stored as an attribute on the instance, so later calls for the same object do
 * nothing.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.jedis.collector.JedisCollector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.pool2.impl.GenericObjectPool;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

public class JedisPoolConstructorInterceptor implements Interceptor {

  private static final Logger LOGGER = LogFactory.getLogger();

  public static final Pattern PATTERN = Pattern.compile("^[-\\+]?[\\d]*$");

  public static final Pattern IP_PATTERN = Pattern.compile(
      "([1-9]|[1-9]\\d|1\\d{2}|2[0-1]\\d|22[0-3])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");

  public JedisPoolConstructorInterceptor() {
    // The version comes from the jar that holds the Jedis class.
    String version = Util.getJarVersionFromProtectionDomain(Jedis.class.getProtectionDomain());
    JedisCollector.setJedisVersion(version);
  }

  @Override
  public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
    return new Object[0];
  }

  @Override
  public void onError(Object obj, Object[] args, Throwable throwable, String className,
      String methodName) {
  }

  @Override
  public void onFinally(Object obj, Object[] args, Object retVal, String className,
      String methodName) {
    if (!(obj instanceof AttributeAccess)) {
      return;
    }
    TransformAccess transformAccess = (TransformAccess) obj;
    // A non-null attribute means this instance was already registered, for example by an outer
    // constructor that delegates to this one.
    if (null != transformAccess.getLopsAttribute()) {
      return;
    }
    String hostAndPort = null; // 对端主机
    String host = null; //主机地址
    int port = 0; //地址端口
    for (int i = 0; i < args.length; i++) {
      if (args[i] instanceof HostAndPort) {
        hostAndPort = args[i].toString();
        break;
      } else if (host == null && args[i] instanceof String && isIp(args[i].toString())) {
        host = args[i].toString();
      } else if (host != null && port == 0 && isInteger(args[i].toString())) {
        port = Integer.parseInt(args[i].toString());
        hostAndPort = host + ":" + port;
        break;
      }
    }
    if (!StringUtils.isBlank(hostAndPort)) {
      // A pool that is itself a GenericObjectPool is registered directly, without setting the
      // attribute.
      if (obj instanceof GenericObjectPool) {
        JedisCollector.getInstance().onJedisPoolCreated(hostAndPort, (GenericObjectPool) obj);
        return;
      }
      Object[] fieldObjects = ((AttributeAccess) obj).getLopsFileds();
      if (fieldObjects[0] instanceof GenericObjectPool) {
        GenericObjectPool genericObjectPool = (GenericObjectPool) fieldObjects[0];
        JedisCollector.getInstance().onJedisPoolCreated(hostAndPort, genericObjectPool);
        // Tagging happens only after a successful registration, so a failed lookup lets a later
        // call try again.
        transformAccess.setLopsAttribute(hostAndPort);
      } else {
        LOGGER.info("GenericObjectPool not found in jedis pool.");
      }
    }
  }

  public static boolean isIp(String ip) {
    Matcher matcher = IP_PATTERN.matcher(ip);
    return matcher.matches();
  }

  /**
   * Accepts an optional sign followed by digits, as in "6379" or "-1".
   */
  public static boolean isInteger(String str) {
    return PATTERN.matcher(str).matches();
  }

}
