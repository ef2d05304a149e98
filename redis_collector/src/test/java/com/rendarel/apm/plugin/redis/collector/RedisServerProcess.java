/*
 * Starts a redis-server child process on a port that was just found free by binding loopback, with
 * its output written to a log in a new temporary directory. It then polls the port with PING until
 * the server answers, which is when start returns. close stops the process, waits for it and
 * deletes that directory. classPathEntry works on its own: it picks one module's entry from the
 * test class path.
 */
package com.rendarel.apm.plugin.redis.collector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * Debian's redis-server on a free loopback port, without persistence, for the Redis plugins' tests.
 */
public final class RedisServerProcess implements AutoCloseable {

    private final Process process;

    private final int port;

    private final File dir;

    private RedisServerProcess(Process process, int port, File dir) {
        this.process = process;
        this.port = port;
        this.dir = dir;
    }

    public static RedisServerProcess start() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed right away so that
        // redis-server can bind the number it reported.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File dir = Files.createTempDirectory("redis").toFile();
        // An empty --save value turns off RDB snapshots and --appendonly no turns off the
        // append-only file, so the server writes no data files into the directory.
        ProcessBuilder builder = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind",
                "127.0.0.1", "--save", "", "--appendonly", "no", "--dir", dir.getAbsolutePath());
        builder.redirectErrorStream(true).redirectOutput(new File(dir, "redis.log"));
        RedisServerProcess server = new RedisServerProcess(builder.start(), port, dir);
        // Polls every 50 ms and gives up once the process has exited or 15 seconds have passed.
        long deadline = System.currentTimeMillis() + 15000;
        while (!server.ping()) {
            if (!server.process.isAlive() || System.currentTimeMillis() > deadline) {
                server.close();
                throw new IllegalStateException("redis-server did not start: "
                        + new String(Files.readAllBytes(new File(dir, "redis.log").toPath()), StandardCharsets.UTF_8));
            }
            Thread.sleep(50);
        }
        return server;
    }

    public int getPort() {
        return port;
    }

    /**
     * The entry of the test class path that holds the given module (its target/classes or its
     * jar), to hand to the agent as a plugin path; the agent harness then leaves it off the
     * application's class path.
     */
    public static String classPathEntry(String artifactId) {
        // Surefire's property is used when it is set; otherwise the JVM's own class path is
        // searched.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Matches an entry ending in the artifact's directory plus target/classes (with or without
        // a trailing separator), or a jar named artifactId, a dash, a digit and anything up to
        // .jar.
        Pattern module = Pattern.compile(".*[/\\\\]" + Pattern.quote(artifactId)
                + "([/\\\\]target[/\\\\]classes[/\\\\]?|-[0-9][^/\\\\]*\\.jar)$");
        for (String entry : cp.split(File.pathSeparator)) {
            // A test jar also fits the jar pattern, so it is skipped here.
            if (module.matcher(entry).matches() && !entry.endsWith("-tests.jar")) {
                return entry;
            }
        }
        throw new IllegalStateException(artifactId + " is not on the test class path: " + cp);
    }

    /**
     * Sends PING as an inline command and reads once, into at most 5 bytes, which must be "+PONG".
     * A short read, a refused connection or a timeout counts as not ready.
     */
    private boolean ping() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            socket.setSoTimeout(1000);
            OutputStream out = socket.getOutputStream();
            out.write("PING\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            byte[] reply = new byte[5];
            int n = in.read(reply);
            return n == 5 && "+PONG".equals(new String(reply, StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Waiting for the process to end comes first, so the server has stopped before its files
        // are removed. The files are deleted before the directory because File.delete does not
        // remove a directory that still has files in it.
        process.destroy();
        process.waitFor();
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }
}
