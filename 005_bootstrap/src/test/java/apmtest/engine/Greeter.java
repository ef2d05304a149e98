/*
 * Interface by which the engine's rule matches GreeterImpl.
 */
package apmtest.engine;

public interface Greeter {
    String hello();
}
