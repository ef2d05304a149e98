package com.rendarel.apm.plugin.ons;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.io.File;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class OnsListenersTest {

    /**
     * Every interceptor a listener of the plugin names is a class of the plugin (an unknown name
     * would leave its hook without an interceptor).
     */
    @Test
    void everyNamedInterceptorExists() {
        for (NamedListener listener : ServiceLoader.load(NamedListener.class)) {
            for (TransformerMethod method : listener.getTransformerMethod()) {
                assertDoesNotThrow(() -> Class.forName(method.getInterceptorClass(), false, getClass().getClassLoader()),
                        listener.getClass().getSimpleName() + " " + method.getMethodName());
            }
        }
    }

    /**
     * The plugin ships none of the ons-client's classes (its stand-ins), so the application's are
     * the only ones.
     */
    @Test
    void noClientClassIsPackaged() {
        assertFalse(new File("target/classes/com/aliyun").exists());
    }
}
