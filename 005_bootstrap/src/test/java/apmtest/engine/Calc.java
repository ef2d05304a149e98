/*
 * Test fixture whose constructors and methods the engine's rules hook. Each member returns a fixed
 * result that EngineIT compares against; count and name read back as 3 and bob.
 */
package apmtest.engine;

public class Calc extends Base {
    private int count = 3;
    protected String name = "none";

    public Calc() {
    }

    public Calc(String name) {
        this.name = name;
    }

    public int add(int a, int b) {
        return a + b;
    }

    public long add(long a, long b) {
        return a + b;
    }

    public static String add(String a) {
        return a + "!";
    }

    /**
     * Returns a1 for EngineApp's call; EngineIT expects changed7 from the rewritten arguments.
     */
    public String greet(String who, int times) {
        return who + times;
    }

    public void fail() {
        throw new IllegalStateException("bad");
    }

    public String nested(Opt opt) {
        return "n";
    }

    public static class Opt {
    }

    public String boom() {
        return "ok";
    }
}
