package com.rendarel.apm.bootstrap.api;

import java.util.List;

/**
 * Checks classes given as raw class file bytes, not loaded classes, against interface names.
 */
public interface JavassistAPI {

    /**
     * 判断某个类是否实现了某个接口
     * 
     * @param interfaceName
     * @param ctClassBytes
     * @return
     */
    List<String> matchInterface(List<String> interfaceName, byte[] ctClassBytes);

    /**
     * 判断某个类是否实现了Runnable接口
     * 
     * @param ctClassBytes
     * @return
     */
    boolean isRunnable(byte[] ctClassBytes);

    /**
     * 判断某个类是否实现了Callable接口
     * 
     * @param ctClassBytes
     * @return
     */
    boolean isCallable(byte[] ctClassBytes);
}
