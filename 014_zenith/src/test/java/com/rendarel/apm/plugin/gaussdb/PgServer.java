/*
 * Runs a temporary PostgreSQL server for tests by calling the installed command-line tools. start
 * picks a version directory under /usr/lib/postgresql that has initdb, makes a temp directory and
 * takes a free loopback port. It then initializes a cluster there and starts it. close stops the
 * server and deletes the directory. Every tool runs through exec, which throws with the tool's
 * output on a non-zero exit or after 60 seconds.
 */
package com.rendarel.apm.plugin.gaussdb;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A throw-away Debian PostgreSQL cluster on a free loopback port (trust authentication, user
 * "apm"), run as user postgres when the test runs as root.
 */
final class PgServer implements AutoCloseable {

    private final Path dir;

    private final Path bin;

    final int port;

    private PgServer(Path dir, Path bin, int port) {
        this.dir = dir;
        this.bin = bin;
        this.port = port;
    }

    static PgServer start() throws Exception {
        Path bin;
        try (Stream<Path> versions = Files.list(Paths.get("/usr/lib/postgresql"))) {
            // Paths compare by their text, so the directory last in text order is used.
            bin = versions.map(v -> v.resolve("bin")).filter(b -> Files.isExecutable(b.resolve("initdb")))
                    .max(Comparator.naturalOrder()).orElseThrow(() -> new IllegalStateException("no PostgreSQL"));
        }
        Path dir = Files.createTempDirectory("pg");
        if (isRoot()) {
            // As root the tools run as postgres (see pg), so that user must own the directory. The
            // trailing colon also sets the group to postgres's login group.
            exec("chown", "postgres:", dir.toString());
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 lets the system choose a free port. The socket is closed again so PostgreSQL
            // can bind it.
            port = socket.getLocalPort();
        }
        PgServer server = new PgServer(dir, bin, port);
        try {
            // Superuser apm with trust authentication, so clients connect without a password.
            server.pg("initdb", "-D", dir.resolve("data").toString(), "-U", "apm", "-A", "trust", "-E", "UTF8",
                    "--locale=C");
            // -w waits until the server accepts connections. -k puts the Unix socket in the temp
            // directory, and listen_addresses limits TCP to 127.0.0.1.
            server.pg("pg_ctl", "-D", dir.resolve("data").toString(), "-l", dir.resolve("log").toString(), "-w",
                    "-o", "-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1", "start");
        } catch (Exception e) {
            // A failed init or start still removes the directory before the error propagates.
            exec("rm", "-rf", dir.toString());
            throw e;
        }
        return server;
    }

    String url() {
        return "jdbc:postgresql://127.0.0.1:" + port + "/postgres";
    }

    @Override
    public void close() throws Exception {
        try {
            // Fast shutdown, waited on. The directory is removed even if stopping fails.
            pg("pg_ctl", "-D", dir.resolve("data").toString(), "-m", "fast", "-w", "stop");
        } finally {
            exec("rm", "-rf", dir.toString());
        }
    }

    private void pg(String program, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        if (isRoot()) {
            // PostgreSQL's tools refuse to run as root, so runuser switches to postgres.
            cmd.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
        }
        cmd.add(bin.resolve(program).toString());
        cmd.addAll(Arrays.asList(args));
        exec(cmd.toArray(new String[0]));
    }

    private static boolean isRoot() {
        return "root".equals(System.getProperty("user.name"));
    }

    private static void exec(String... cmd) throws IOException, InterruptedException {
        File out = File.createTempFile("pgserver", ".out");
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
            // On a timeout, the || skips exitValue. The process is then killed, and its merged
            // output goes into the exception message.
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroyForcibly();
                throw new IllegalStateException(String.join(" ", cmd) + " failed:\n"
                        + new String(Files.readAllBytes(out.toPath())));
            }
        } finally {
            // The temporary output file is deleted on success and on failure.
            out.delete();
        }
    }
}
