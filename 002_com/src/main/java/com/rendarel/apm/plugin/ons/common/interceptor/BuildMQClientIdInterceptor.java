/*
 * Rebuilds a client id after ClientConfig.buildMQClientId and records it. onFinally joins a
 * client-IP placeholder, then either a PID placeholder or the instance name, then an optional unit
 * name and the name-server address. It registers the result with RocketMqPidMapper and saves it on
 * the config's attribute map as "reformattedClientId"; onStart and onError do nothing.
 */
package com.rendarel.apm.plugin.ons.common.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.ClientConfig;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.UtilAll;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqPidMapper;

/**
 * com.aliyun.openservices.shade.com.alibaba.rocketmq.client.ClientConfig#buildMQClientId
 * 逻辑：重新生成出module名（IP + "@" + instanceName或PID + "@" + unitName + "|" + nameServer地址）
 * 注册：
 *     如果instanceName为默认的话，记录instanceName和module的映射关系
 *     否则记录PID和module的映射关系
 */
public class BuildMQClientIdInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] params, String className, String methodName) {
        // Ignore

        return new Object[0];
    }

    @Override
    public void onFinally(Object obj, Object[] params, Object ret, String className, String methodName) {

        try {

            ClientConfig config = (ClientConfig) obj;
            StringBuilder sb = new StringBuilder();
            //默认RocketMQ客户端采集本机IP
            sb.append("{ClientIP}");
            sb.append("@");

            // A missing attribute reads as null and counts as not default, so the instance name
            // goes into the id.
            Boolean isDefaultInstanceName = (Boolean) TransformAccessUtils.getFromLopsAttributeMap(obj, "isDefaultInstanceName");
            if (Boolean.TRUE.equals(isDefaultInstanceName)) {
                //默认的话就采集PID
                sb.append("{PID}");
            } else {
                //非默认采集instanceName
                sb.append(config.getInstanceName());
            }

            // Example: default instance, unit "u1" and name server "ns" give
            // "{ClientIP}@{PID}@u1|ns"; a blank unit gives "{ClientIP}@{PID}|ns".
            if (!UtilAll.isBlank(config.getUnitName())) {
                sb.append("@");
                sb.append(config.getUnitName());
            }

            sb.append("|").append(config.getNamesrvAddr());
            String reformattedId = sb.toString();

            // Pairs the id with the instance name when the PID placeholder was used, and with the
            // process id when the instance name was.
            if (Boolean.TRUE.equals(isDefaultInstanceName)) {
                RocketMqPidMapper.register(reformattedId, config.getInstanceName());
            } else {
                RocketMqPidMapper.register(reformattedId, String.valueOf(UtilAll.getPid()));
            }

            TransformAccessUtils.saveToLopsAttributeMap(obj, "reformattedClientId", reformattedId);

        } catch (Exception buildMqClientIdException) {
            // Any Exception, including a failed cast of obj, is logged at SEVERE and swallowed.
            LogFactory.getLogger().log(Level.SEVERE, "", buildMqClientIdException);
        }

    }

    @Override
    public void onError(Object obj, Object[] params, Throwable throwable, String className, String method) {
        // Ignore
    }
}
