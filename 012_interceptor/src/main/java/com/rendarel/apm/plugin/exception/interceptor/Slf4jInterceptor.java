/*
 * Captures errors logged through SLF4J bindings and forwards them to ExceptionCollector. On each
 * intercepted call, onStart looks up the binding flag for the class name, records that binding's
 * jar version, and reads the logger name. It then pulls the message pattern, arguments and
 * throwable out of the call arguments and passes the formatted message to
 * ExceptionCollector.onError. onFinally clears the collector context afterwards, and getName
 * methods found by reflection are cached per class name.
 */
package com.rendarel.apm.plugin.exception.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.exception.Slf4jListener;
import com.rendarel.apm.plugin.exception.common.collector.ExceptionCollector;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

public class Slf4jInterceptor implements Interceptor {

    /**
     * Cache of reflective getName lookups keyed by intercepted class name; the synchronized
     * wrapper lets concurrent logging calls share it.
     */
    private Map<String, Method> methodMap = Collections.synchronizedMap(new HashMap<String, Method>());

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {

        try {

            String flag = Slf4jListener.INTERCEPTOR_CLASSES_MAP.get(className);
            // For example, the flag "logback" yields the type "sl4j_logback_error".
            String logTypeError = "sl4j_" + flag + "_error";

            String version = Util.getJarVersionFromProtectionDomain(object.getClass().getProtectionDomain());

            if (flag.equals("logback")) {
                ExceptionCollector.setLogBackVersion(version);
            } else if (flag.equals("jcl")){
                ExceptionCollector.setSlf4j_jcl(version);
            } else if (flag.equals("simple")) {
                ExceptionCollector.setSlf4j_simple(version);
            } else if (flag.equals("jdk14")) {
                ExceptionCollector.setSlf4j_jdk(version);
            } else if (flag.equals("log4j")) {
                ExceptionCollector.setSlf4j_log4j(version);
            }

            String logName = "unkown";
            if (object instanceof Logger) {
                logName = ((Logger) object).getName();
            } else {
                // Used for loggers that are not org.slf4j.Logger; getDeclaredMethod only finds
                // getName when it is declared on the object's own class.
                Method getNameMethod = methodMap.get(className);
                if (getNameMethod == null) {
                    Class objClass = object.getClass();
                    getNameMethod = objClass.getDeclaredMethod("getName");
                    methodMap.put(className, getNameMethod);
                }
                logName = (String) getNameMethod.invoke(object);
            }

            String msgPattern = null;
            List<Object> argList = new ArrayList<Object>();
            Throwable th = null;
            // The first String is the pattern and the last Throwable found wins; an Object[] is
            // unpacked one level. Other values are kept only once a pattern exists. For example,
            // ("user {} failed", "bob", ex) gives the pattern, args ["bob"] and th = ex.
            for (Object arg : args) {
                if (msgPattern == null && arg instanceof String) {
                    msgPattern = (String) arg;
                } else if (arg instanceof Throwable) {
                    th = (Throwable) arg;
                } else if (arg instanceof Object[]) {
                    for (Object argObj : (Object[]) arg) {
                        if (msgPattern == null && argObj instanceof String) {
                            msgPattern = (String) argObj;
                        } else if (argObj instanceof Throwable) {
                            th = (Throwable) argObj;
                        } else if (msgPattern != null) {
                            argList.add(argObj);
                        }
                    }
                } else if (msgPattern != null) {
                    argList.add(arg);
                }
            }
            String msg;
            // With no arguments the raw pattern is used, and it stays null if no String was
            // passed.
            if (argList.isEmpty()) {
                msg = msgPattern;
            } else {
                msg = MessageFormatter.arrayFormat(msgPattern, argList.toArray()).getMessage();
            }
            ExceptionCollector.onError(logName, logTypeError, msg, th);
        } catch (Exception e1) {
            LogFactory.log(e1);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // Runs after every intercepted call to reset the collector state.
            ExceptionCollector.clearContext();
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "Slf4jInterceptor onFinally", e);
        }
    }

}
