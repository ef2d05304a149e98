package com.rendarel.apm.testsupport;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Test support for agent plugins: runs a main class in a new JVM started with -javaagent, with the
 * plugin's classes given to the agent, and reads back what the agent wrote (apm.log, metrics.log,
 * trace.log in a fresh folder, and the program's output).
 *
 * <pre>
 * AgentRun.Result r = AgentRun.main(MyApp.class).plugin("target/classes").run();
 * List&lt;Map&lt;String, Object&gt;&gt; rows = r.rows("Netty", "memory");
 * </pre>
 *
 * The agent jar is -Dapm.agent.jar, else ../apm-agent/target/apm-agent/apm-agent.jar (the agent the
 * reactor builds). Only the plugin paths given here are active (the agent's plugins/ folder is not
 * read). The application class path is this test's class path without the agent's own jars and the
 * plugin paths.
 */
public final class AgentRun {

    private static final Pattern AGENT_ENTRY = Pattern.compile(
            ".*[/\\\\](005_bootstrap|006_collector|007_collector|apm-agent)([/\\\\]target[/\\\\]classes[/\\\\]?|-[^/\\\\]*\\.jar)$"
                    + "|.*[/\\\\](javassist|gson|opentelemetry-[a-z]+)-[^/\\\\]*\\.jar$");

    private final String mainClass;

    private final List<String> plugins = new ArrayList<String>();

    private final List<String> jvmArgs = new ArrayList<String>();

    private final List<String> classPathFirst = new ArrayList<String>();

    private final List<String> args = new ArrayList<String>();

    private AgentRun(String mainClass) {
        this.mainClass = mainClass;
    }

    public static AgentRun main(Class<?> mainClass) {
        return new AgentRun(mainClass.getName());
    }

    /**
     * A plugin folder or jar (e.g. "target/classes") for the agent.
     */
    public AgentRun plugin(String path) {
        plugins.add(new File(path).getAbsolutePath());
        return this;
    }

    /**
     * A -D setting for the application JVM (agent settings included: apm.envId, collector.X.y...).
     */
    public AgentRun property(String key, String value) {
        jvmArgs.add("-D" + key + "=" + value);
        return this;
    }

    public AgentRun jvmArg(String arg) {
        jvmArgs.add(arg);
        return this;
    }

    /**
     * A jar or folder put before the test class path.
     */
    public AgentRun classPathFirst(String path) {
        classPathFirst.add(new File(path).getAbsolutePath());
        return this;
    }

    public AgentRun args(String... values) {
        Collections.addAll(args, values);
        return this;
    }

    public Result run() throws IOException, InterruptedException {
        Path home = Files.createTempDirectory("apm-home");
        String agentJar = System.getProperty("apm.agent.jar",
                Paths.get("..", "apm-agent", "target", "apm-agent", "apm-agent.jar").toAbsolutePath().normalize().toString());
        if (!new File(agentJar).isFile()) {
            throw new IllegalStateException("agent jar not built: " + agentJar);
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        String boot = System.getProperty("apm.agent.bootpath");
        if (boot != null && !boot.isEmpty()) {
            cmd.add("-Xbootclasspath/a:" + boot);
        }
        cmd.add("-javaagent:" + agentJar);
        cmd.add("-Dapm.home=" + home);
        cmd.add("-Dapm.plugins=" + String.join(File.pathSeparator, plugins));
        cmd.add("-Dapm.plugins.dir=" + home.resolve("no-plugins"));
        cmd.addAll(jvmArgs);
        cmd.add("-cp");
        cmd.add(classPath());
        cmd.add(mainClass);
        cmd.addAll(args);
        Path out = home.resolve("output.txt");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("timed out: " + String.join(" ", cmd));
        }
        return new Result(home, p.exitValue());
    }

    private String classPath() {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> entries = new ArrayList<String>(classPathFirst);
        for (String entry : cp.split(File.pathSeparator)) {
            String abs = new File(entry).getAbsolutePath();
            if (entry.isEmpty() || AGENT_ENTRY.matcher(abs).matches() || plugins.contains(abs)
                    || plugins.contains(abs + File.separator)) {
                continue;
            }
            entries.add(abs);
        }
        return String.join(File.pathSeparator, entries);
    }

    /**
     * What one run left behind.
     */
    public static final class Result {

        private final Path home;

        private final int exitCode;

        Result(Path home, int exitCode) {
            this.home = home;
            this.exitCode = exitCode;
        }

        public int exitCode() {
            return exitCode;
        }

        public Path home() {
            return home;
        }

        /**
         * Everything the program printed (stdout and stderr).
         */
        public List<String> output() throws IOException {
            return lines(home.resolve("output.txt"));
        }

        public List<String> apmLog() throws IOException {
            return lines(home.resolve("logs").resolve("apm.log"));
        }

        public List<String> metrics() throws IOException {
            return lines(home.resolve("logs").resolve("metrics.log"));
        }

        public List<String> traces() throws IOException {
            return lines(home.resolve("logs").resolve("trace.log"));
        }

        /**
         * metrics.log as JSON objects.
         */
        public List<Map<String, Object>> metricRecords() throws IOException {
            return parse(metrics());
        }

        /**
         * trace.log as JSON objects.
         */
        public List<Map<String, Object>> spans() throws IOException {
            return parse(traces());
        }

        /**
         * Every row harvested for this collector and model, in order.
         */
        @SuppressWarnings("unchecked")
        public List<Map<String, Object>> rows(String collector, String model) throws IOException {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> record : metricRecords()) {
                if (collector.equals(record.get("collector")) && model.equals(record.get("model"))) {
                    rows.addAll((List<Map<String, Object>>) record.get("rows"));
                }
            }
            return rows;
        }

        /**
         * The tags the agent reported (technologies seen).
         */
        @SuppressWarnings("unchecked")
        public List<String> tags() throws IOException {
            List<String> tags = new ArrayList<String>();
            for (Map<String, Object> record : metricRecords()) {
                if (record.containsKey("tags")) {
                    tags = (List<String>) record.get("tags");
                }
            }
            return tags;
        }

        /**
         * A summary for assertion messages.
         */
        @Override
        public String toString() {
            try {
                return "exit " + exitCode + "\n--- output\n" + String.join("\n", output()) + "\n--- apm.log\n"
                        + String.join("\n", apmLog()) + "\n--- metrics.log\n" + String.join("\n", metrics());
            } catch (IOException e) {
                return "exit " + exitCode + " (" + e + ")";
            }
        }

        @SuppressWarnings("unchecked")
        private static List<Map<String, Object>> parse(List<String> lines) {
            Gson gson = new Gson();
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            for (String line : lines) {
                if (!line.trim().isEmpty()) {
                    result.add(gson.fromJson(line, LinkedHashMap.class));
                }
            }
            return result;
        }

        private static List<String> lines(Path file) throws IOException {
            return Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8)
                    : Collections.<String>emptyList();
        }
    }
}
