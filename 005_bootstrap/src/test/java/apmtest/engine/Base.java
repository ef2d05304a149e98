/*
 * Parent class of Calc, whose base method Calc inherits without overriding.
 */
package apmtest.engine;

public class Base {
    public String base() {
        return "b";
    }
}
