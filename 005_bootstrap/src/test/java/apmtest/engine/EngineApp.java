/*
 * Calls each fixture member once and prints the results as prefixed lines that EngineIT searches.
 */
package apmtest.engine;

import apmtest.versioned.Job;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.TransformAccess;

import java.util.Arrays;

public class EngineApp {
    public static void main(String[] args) {
        // Created only so that its absence from the events shows the no-argument constructor is
        // not hooked.
        new Calc();
        Calc c = new Calc("bob");
        System.out.println("add=" + c.add(1, 2) + " " + c.add(10L, 20L) + " " + Calc.add("x"));
        System.out.println("greet=" + c.greet("a", 1));
        try {
            c.fail();
        } catch (IllegalStateException e) {
            System.out.println("caught=" + e.getMessage());
        }
        System.out.println("boom=" + c.boom());
        System.out.println("base=" + c.base() + " " + c.nested(new Calc.Opt()));
        // Calc declares neither interface, so these casts succeed only when the agent has added
        // them at load time.
        Object o = c;
        System.out.println("fields=" + Arrays.toString(((AttributeAccess) o).getLopsFileds()));
        ((TransformAccess) o).setLopsAttribute("att");
        System.out.println("attr=" + ((TransformAccess) o).getLopsAttribute());
        System.out.println("hello=" + new GreeterImpl().hello());
        Job job = new Job();
        job.run();
        job.walk();
    }
}
