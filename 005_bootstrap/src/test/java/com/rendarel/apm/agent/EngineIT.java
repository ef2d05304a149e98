/*
 * Runs EngineApp once in a separate JVM under the agent through AgentRun, with this test tree as
 * the plugin directory, and shares the captured output among all tests. The tests count lines of
 * the form EV, event, class, method, [args], then the target or result. Before the run it packs
 * Job.class into a temporary jar whose manifest says 4.1.0, giving the version rule a jar to read.
 */
package com.rendarel.apm.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.engine.EngineApp;
import com.rendarel.apm.testsupport.AgentRun;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

/**
 * The engine's rules, run under -javaagent on small classes of this test tree.
 */
class EngineIT {

    /**
     * Its toString is passed as the failure message, so a failed assertion shows the whole run.
     */
    private static AgentRun.Result result;

    private static List<String> out;

    @BeforeAll
    static void run() throws Exception {
        // apmtest/versioned/Job comes from a jar of version 4.1.0, put first on the class path
        Path jar = Files.createTempFile("job-4.1.0", ".jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "4.1.0");
        // The manifest version decides, because Util reads it before looking at the file name.
        try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            jos.putNextEntry(new JarEntry("apmtest/versioned/Job.class"));
            // The path is relative to the working directory, so the test must run from the module
            // directory after the test classes are compiled.
            jos.write(Files.readAllBytes(Paths.get("target/test-classes/apmtest/versioned/Job.class")));
            jos.closeEntry();
        }
        // The jar comes first on the class path, so Job loads from it rather than from
        // target/test-classes.
        result = AgentRun.main(EngineApp.class).plugin("target/test-classes").classPathFirst(jar.toString())
                .classPathFirst("target/test-classes").run();
        out = result.output();
    }

    private static long count(String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    void overloadsAndStaticMethods() {
        assertEquals("add=3 30 x!", out.stream().filter(l -> l.startsWith("add=")).findFirst().orElse(""), result.toString());
        // Only the int overload is hooked: [1, 2] appears and [10, 20] never does; the static add
        // reports target=null.
        assertEquals(1, count("EV onStart apmtest/engine/Calc add [1, 2] target=apmtest.engine.Calc"), result.toString());
        assertEquals(1, count("EV onFinally apmtest/engine/Calc add [1, 2] 3"));
        assertEquals(0, count("EV onStart apmtest/engine/Calc add [10, 20]"));
        assertEquals(1, count("EV onFinally apmtest/engine/Calc nested"));
        assertEquals(1, count("EV onStart apmtest/engine/Calc add [x] target=null"));
        assertEquals(1, count("EV onFinally apmtest/engine/Calc add [x] x!"));
    }

    @Test
    void constructorAfterSuperOnlyTheMatchingOne() {
        // There is one constructor event in all, the String one, and its onFinally result is null.
        assertEquals(1, count("EV onStart apmtest/engine/Calc constructor"), result.toString());
        assertEquals(1, count("EV onStart apmtest/engine/Calc constructor [bob] target=apmtest.engine.Calc"));
        assertEquals(1, count("EV onFinally apmtest/engine/Calc constructor [bob] null"));
    }

    @Test
    void argumentsWrittenBack() {
        // EngineApp passed a and 1, so changed7 shows the arguments were rewritten before the
        // method body ran.
        assertTrue(out.contains("greet=changed7"), result.toString());
        assertEquals(1, count("EV onFinally apmtest/engine/Calc greet [changed, 7] changed7"));
    }

    @Test
    void onErrorThenRethrownThenOnFinally() {
        List<String> fail = out.stream().filter(l -> l.contains(" fail ") || l.startsWith("caught=")).collect(Collectors.toList());
        // Order matters: onError and then onFinally come before the application's own catch, so
        // the exception still reaches it.
        assertEquals(List.of("EV onStart apmtest/engine/Calc fail [] target=apmtest.engine.Calc",
                "EV onError apmtest/engine/Calc fail [] java.lang.IllegalStateException: bad",
                "EV onFinally apmtest/engine/Calc fail [] null", "caught=bad"), fail, result.toString());
    }

    @Test
    void fieldsInListOrderAndAttribute() {
        assertTrue(out.contains("fields=[3, bob, null]"), result.toString());
        assertTrue(out.contains("attr=att"));
    }

    @Test
    void failingInterceptorNeverReachesTheApplication() throws Exception {
        // boom still returns ok and the JVM exits with 0 although the Thrower interceptor failed;
        // only the apm log records the failure.
        assertTrue(out.contains("boom=ok"), result.toString());
        assertEquals(0, result.exitCode());
        assertTrue(result.apmLog().stream().anyMatch(l -> l.contains("Thrower failed in onStart")), result.toString());
    }

    @Test
    void inheritedMethodHookedThroughAnOverride() {
        assertTrue(out.contains("base=b n"), result.toString());
        // The event is reported under Calc although base is declared only in Base.
        assertEquals(1, count("EV onFinally apmtest/engine/Calc base [] b"));
    }

    @Test
    void classMatchedByItsInterface() {
        assertTrue(out.contains("hello=hi"));
        assertEquals(1, count("EV onStart apmtest/engine/GreeterImpl hello []"), result.toString());
    }

    @Test
    void versionCondition() {
        // For Job loaded from the 4.1.0 jar, walk is hooked and run is not.
        assertEquals(1, count("EV onStart apmtest/versioned/Job walk"), result.toString());
        assertEquals(0, count("EV onStart apmtest/versioned/Job run"));
    }

    @Test
    void tagAddedWhenTheListenerApplies() throws Exception {
        // The EngineTest tag is present and metrics were written.
        assertTrue(result.tags().contains("EngineTest"), result.toString());
        assertFalse(result.metrics().isEmpty());
    }
}
