/*
 * Exports greet as a Dubbo service on a free loopback port with no registry, then calls it back
 * through a reference pointed at that port by a direct URL. The calls run inside a manually
 * started, always-sampled trace. Marker lines (ENTRY, RESULT, FAILED) go to standard output, where
 * DubboPluginTest parses them. The name chooses greet's behavior: "boom" throws, "slow" sleeps
 * past the consumer timeout, and anything else returns a greeting.
 */
package apmtest.dubbo;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * A Dubbo provider and its consumer in one JVM on loopback. Inside one traced request the consumer
 * calls greet three times: a normal call, one the provider fails, one that times out.
 */
public class DubboApp implements Greeter {

    public String greet(String name) {
        if ("boom".equals(name)) {
            throw new IllegalArgumentException("no boom");
        }
        if ("slow".equals(name)) {
            try {
                // 1500 ms is longer than the 500 ms timeout main sets on the reference, so the
                // consumer gives up first.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then falls through and returns normally.
                Thread.currentThread().interrupt();
            }
        }
        return "hello " + name;
    }

    public static void main(String[] args) throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free loopback port; the socket is closed right away
        // so the Dubbo protocol can bind that number.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        ApplicationConfig application = new ApplicationConfig("apmtest");
        application.setQosEnable(false);
        // NO_AVAILABLE turns the registry off; the consumer reaches the provider only through the
        // URL set below.
        RegistryConfig registry = new RegistryConfig(RegistryConfig.NO_AVAILABLE);
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");

        ServiceConfig<Greeter> service = new ServiceConfig<Greeter>();
        service.setApplication(application);
        service.setRegistry(registry);
        service.setProtocol(protocol);
        service.setInterface(Greeter.class);
        // The reference also asks for version 1.0, and the test expects the service key
        // apmtest.dubbo.Greeter:1.0.
        service.setVersion("1.0");
        service.setRef(new DubboApp());
        service.export();

        ReferenceConfig<Greeter> reference = new ReferenceConfig<Greeter>();
        reference.setApplication(application);
        reference.setInterface(Greeter.class);
        reference.setVersion("1.0");
        reference.setUrl("dubbo://127.0.0.1:" + port);
        // 500 ms is below greet("slow")'s 1500 ms sleep, so that call times out. With 0 retries
        // each name reaches the provider once, which gives the test's count of 3 invocations on
        // both sides.
        reference.setTimeout(500);
        reference.setRetries(0);
        Greeter greeter = reference.get();

        StartTraceRequest request = new StartTraceRequest("apmtest/dubbo/DubboApp", "main", null, null, null);
        // Accepts every request, so this trace is always recorded.
        request.setSampleFilter((source, method) -> true);
        SpanEvent entry = TraceCollector.onStart(request);
        System.out.println("ENTRY " + entry.getTraceId());
        System.out.println("RESULT " + greeter.greet("ann"));
        // Both calls throw on the consumer: "boom" carries the provider's
        // IllegalArgumentException, and "slow" ends in a timeout RpcException.
        for (String name : new String[] {"boom", "slow"}) {
            try {
                greeter.greet(name);
            } catch (RuntimeException e) {
                System.out.println("FAILED " + name + " " + e.getClass().getName());
            }
        }
        // Closes the root span with code 200 and no error flag, after all three calls, so their
        // spans sit under it.
        TraceCollector.onFinally(200, false);
        // Gives the agent 1.5 s before System.exit ends the JVM, even with Dubbo's server threads
        // still running.
        Thread.sleep(1500);
        System.exit(0);
    }
}
