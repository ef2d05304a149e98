/*
 * Interface the Dubbo test exports from the provider and calls through.
 */
package apmtest.dubbo;

public interface Greeter {

    String greet(String name);
}
