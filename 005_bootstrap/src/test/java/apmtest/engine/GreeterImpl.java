/*
 * Hooked only through its Greeter interface; returns hi.
 */
package apmtest.engine;

public class GreeterImpl implements Greeter {
    public String hello() {
        return "hi";
    }
}
