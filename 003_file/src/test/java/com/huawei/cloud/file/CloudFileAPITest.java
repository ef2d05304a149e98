/*
 * Robolectric tests of CloudFileAPI uploads against a CloudStorageServer whose lookup URL is
 * injected through the cloudfile.baseapi.url system property before each test and cleared
 * afterwards. Chunked cases set the session's needChunkFileSize and chunkSize, interrupt an upload
 * with a stream that fails after a fixed number of bytes, then resume with breakPointScan and
 * check the md5 and size the server reports. Error cases point the lookup or upload address at a
 * one-reply JDK HttpServer kept in the fake field and compare the CloudFileException code that
 * codeOf returns.
 */
package com.huawei.cloud.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cloudstorage.CloudStorageServer;

import com.huawei.cloud.file.exception.CloudFileException;
import com.huawei.cloud.file.util.LogMasker;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudFileAPITest {

    private CloudStorageServer server;
    private HttpServer fake;
    private CloudFileAPI api;

    @Before
    public void setUp() throws IOException {
        server = new CloudStorageServer(0);
        server.start();
        // This must be set before the CloudFileAPI below is used; lookupErrors overrides it per
        // case.
        System.setProperty("cloudfile.baseapi.url", server.getLookupUrl());
        api = new CloudFileAPI(new AuthSession("token-1234", "phone", "dev-1", "1", "at", RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        // Clearing the property keeps one test's fake address out of the next test.
        System.clearProperty("cloudfile.baseapi.url");
        server.stop();
        // fake is non-null only in tests that called fakeReply.
        if (fake != null) {
            fake.stop(0);
        }
    }

    /** A listener that records every report. */
    private static final class Recorder extends ProgressListener {
        /**
         * Each report is stored as a pair of {transferred, total}.
         */
        final List<long[]> reports = new ArrayList<long[]>();

        @Override
        public void onProgress(long transferred, long total) {
            reports.add(new long[] { transferred, total });
        }
    }

    private static byte[] content(int len) {
        byte[] data = new byte[len];
        // Seeding with the length makes the content repeatable: the same len always gives the same
        // bytes, so a resumed upload and its check see the same data as the first attempt.
        new Random(len).nextBytes(data);
        return data;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A stream that gives its first {@code good} bytes, then fails: an interrupted upload. */
    private static InputStream failingAfter(byte[] data, final int good) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            private int pos = 0;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // After good bytes have been returned, every read throws, and each read is capped
                // at good minus pos so the cutoff is exact; for example, good 1000 with a
                // 4096-byte request returns 1000 bytes and the next read throws.
                if (pos >= good) {
                    throw new IOException("connection lost");
                }
                int n = super.read(b, off, Math.min(len, good - pos));
                pos += n;
                return n;
            }
        };
    }

    /** A stream that reads and skips at most 300 bytes a call, as network streams may. */
    private static InputStream trickling(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping reads and skips at 300 bytes means code that expects one skip or read to
                // cover the full request ends up at the wrong offset.
                return super.read(b, off, Math.min(len, 300));
            }

            @Override
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 300));
            }
        };
    }

    private void assertStored(String reply, byte[] data) throws Exception {
        JSONObject json = new JSONObject(reply);
        // The reply must carry the lowercase hex MD5 and the length of exactly the bytes that were
        // meant to be stored.
        assertEquals(md5(data), json.getString("md5"));
        assertEquals(data.length, json.getLong("size"));
    }

    private static int codeOf(AbsUploadHelper helper) {
        // Returns the code of the failing upload; an upload that succeeds fails the test.
        try {
            helper.upload();
        } catch (CloudFileException e) {
            return e.getCode();
        }
        fail("upload did not fail");
        // Never reached because fail throws; the return is only there so the method compiles.
        return 0;
    }

    /** Chunks of 1000 bytes, and a 3500-byte upload to path that breaks after its first chunk. */
    private byte[] interruptedUpload(String path) throws Exception {
        byte[] data = content(3500);
        api.getAuthSession().setNeedChunkFileSize(2000);
        api.getAuthSession().setChunkSize(1000);
        // With needChunkFileSize 2000 and chunkSize 1000, this 3500-byte upload is chunked, and
        // the stream breaks exactly at the end of the first 1000-byte chunk; the helper must
        // report 703, and the resume tests continue from what the server kept.
        assertEquals(703, codeOf(api.putFile(path, failingAfter(data, 1000), data.length, null)));
        return data;
    }

    @Test
    public void singleUploadSendsTheWholeStream() throws Exception {
        byte[] data = content(3000);
        AbsUploadHelper helper = api.putFile("/a/one.bin", new ByteArrayInputStream(data), data.length, null);
        // At 3000 bytes with the session's default settings, the single-request helper is chosen.
        assertEquals("SingleUploadHelper", helper.getClass().getSimpleName());
        assertStored(helper.upload(), data);
    }

    @Test
    public void chunkedUploadReportsProgress() throws Exception {
        byte[] data = content(2500);
        api.getAuthSession().setNeedChunkFileSize(2000);
        api.getAuthSession().setChunkSize(1000);
        Recorder progress = new Recorder();
        AbsUploadHelper helper = api.putFile("/a/chunks.bin", new ByteArrayInputStream(data), data.length, progress);
        assertStored(helper.upload(), data);
        // The last report must be 2500 of 2500, and some report must land exactly on 1000, the end
        // of the first chunk.
        long[] last = progress.reports.get(progress.reports.size() - 1);
        assertEquals(2500, last[0]);
        assertEquals(2500, last[1]);
        assertTrue(progress.reports.stream().anyMatch(r -> r[0] == 1000));
    }

    @Test
    public void resumeSendsOnlyTheRest() throws Exception {
        byte[] data = interruptedUpload("/a/resume.bin");

        Recorder progress = new Recorder();
        AbsUploadHelper helper = api.putFile("/a/resume.bin", new ByteArrayInputStream(data), data.length, progress);
        helper.breakPointScan();
        assertStored(helper.upload(), data);
        // A first report above 1000 shows that progress starts after the bytes the interrupted
        // attempt already sent, not from zero.
        assertTrue(progress.reports.get(0)[0] > 1000);
    }

    @Test
    public void resumeFromATricklingStream() throws Exception {
        byte[] data = interruptedUpload("/a/trickle.bin");

        // To resume, the helper must move this stream past the bytes the server already holds,
        // although each skip and read advances at most 300 bytes.
        AbsUploadHelper helper = api.putFile("/a/trickle.bin", trickling(data), data.length, null);
        helper.breakPointScan();
        assertStored(helper.upload(), data);
    }

    @Test
    public void resumeWithoutChunkSizeSkipsTheConfirmedBytes() throws Exception {
        byte[] data = interruptedUpload("/a/s6.bin");

        // With chunkSize 0, the resume must still skip the bytes the server confirmed before the
        // break.
        api.getAuthSession().setChunkSize(0);
        AbsUploadHelper helper = api.putFile("/a/s6.bin", new ByteArrayInputStream(data), data.length, null);
        helper.breakPointScan();
        assertStored(helper.upload(), data);
    }

    @Test
    public void fastUploadSendsNoDataForHeldContent() throws Exception {
        byte[] data = content(4000);
        File local = File.createTempFile("held", ".bin");
        local.deleteOnExit();
        Files.write(local.toPath(), data);
        // The same bytes are first stored under another path, so the server already holds this
        // content.
        api.putFile("/a/first.bin", new ByteArrayInputStream(data), data.length, null).upload();

        Recorder progress = new Recorder();
        AbsUploadHelper helper = api.putFile("/b/copy.bin", new ByteArrayInputStream(data), data.length, progress);
        helper.fastScan(local.getPath());
        assertStored(helper.upload(), data);
        // fastScan is given a local file with identical bytes; the stored reply with no progress
        // report at all shows that no file data was sent.
        assertTrue(progress.reports.isEmpty());
    }

    @Test
    public void abortStopsTheRequestInFlight() throws Exception {
        final CountDownLatch arrived = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The fake upload server signals arrived and then blocks in its handler until release, so
        // the abort lands while the request is waiting for a reply.
        api.getAuthSession().setUploadServerAddress(fakeReply(200, "{\"fileid\":\"f\",\"size\":10,\"md5\":\"m\",\"checksum\":\"c\"}", () -> {
            arrived.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        byte[] data = content(10);
        final AbsUploadHelper helper = api.putFile("/a/abort.bin", new ByteArrayInputStream(data), data.length, null);
        // Aborts from a second thread once the request has reached the server; the upload must
        // then fail with 900.
        Thread aborter = new Thread(() -> {
            try {
                arrived.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            helper.abort();
        });
        aborter.start();
        try {
            assertEquals(900, codeOf(helper));
        } finally {
            // Releases the handler and joins the aborter even if the assertion fails, so no thread
            // or blocked exchange is left behind.
            release.countDown();
            aborter.join();
        }
    }

    @Test
    public void logMaskerHidesLettersAndLongNumbers() {
        // In these examples, the true flag keeps '@', '=' and the characters at odd indexes and
        // turns the rest into '*'; the false flag on a 10-character string masks only the first
        // three characters. With AuthSession.isDebug set, nothing is masked, and the finally block
        // restores the flag so other tests still get masked output.
        assertEquals("*s*r@m*i*", LogMasker.maskSensitive("user@mail", true));
        assertEquals("*o*e*=*2*4*6", LogMasker.maskSensitive("token=123456", true));
        assertEquals("***defghij", LogMasker.maskSensitive("abcdefghij", false));
        AuthSession.isDebug = true;
        try {
            assertEquals("user@mail", LogMasker.maskSensitive("user@mail", true));
        } finally {
            AuthSession.isDebug = false;
        }
    }

    /** Points the lookup or the upload address at a server that always gives one reply. */
    private String fakeReply(final int status, final String body) throws IOException {
        // The reply is sent at once, with no extra step before it.
        return fakeReply(status, body, () -> { });
    }

    private String fakeReply(final int status, final String body, final Runnable beforeReply) throws IOException {
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", ex -> {
            // The request body is drained before replying, so the client's write finishes before
            // the response arrives.
            ex.getRequestBody().readAllBytes();
            beforeReply.run();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        fake.start();
        // The "/" context serves any path, so "/x" reaches the handler.
        return "http://127.0.0.1:" + fake.getAddress().getPort() + "/x";
    }

    @Test
    public void lookupErrors() throws Exception {
        byte[] data = content(10);
        System.setProperty("cloudfile.baseapi.url", fakeReply(200, "not json"));
        // A reply that is not JSON must give 701.
        assertEquals(701, codeOf(api.putFile("/e.bin", new ByteArrayInputStream(data), data.length, null)));
        fake.stop(0);

        System.setProperty("cloudfile.baseapi.url", fakeReply(200, "{\"other\":1}"));
        // A JSON reply without the expected fields must give 706.
        assertEquals(706, codeOf(api.putFile("/e.bin", new ByteArrayInputStream(data), data.length, null)));
        fake.stop(0);

        System.setProperty("cloudfile.baseapi.url", fakeReply(503, "{}"));
        // An HTTP error status is passed through as the code itself.
        assertEquals(503, codeOf(api.putFile("/e.bin", new ByteArrayInputStream(data), data.length, null)));
        fake.stop(0);

        System.setProperty("cloudfile.baseapi.url", "http://127.0.0.1:1/closed");
        // The connection to this address is expected to fail, and CloudHttpTask maps that
        // IOException to 901.
        assertEquals(901, codeOf(api.putFile("/e.bin", new ByteArrayInputStream(data), data.length, null)));
    }

    @Test
    public void uploadReplyErrors() throws Exception {
        byte[] data = content(2500);
        api.getAuthSession().setNeedChunkFileSize(2000);
        api.getAuthSession().setChunkSize(1000);
        api.getAuthSession().setUploadServerAddress(fakeReply(200, "{\"upload_status\":\"0\"}"));
        // A reply of upload_status "0" from the upload server must end the chunked upload with
        // 705.
        assertEquals(705, codeOf(api.putFile("/e.bin", new ByteArrayInputStream(data), data.length, null)));
        fake.stop(0);

        api.getAuthSession().setUploadServerAddress(fakeReply(200, "<html>busy</html>"));
        AbsUploadHelper helper = api.putFile("/e.bin", new ByteArrayInputStream(data), data.length, null);
        helper.breakPointScan();
        // An HTML reply to the breakPointScan-prepared upload must give 701.
        assertEquals(701, codeOf(helper));
    }

    @Test
    public void networkChangeLooksTheAddressUpAgain() throws Exception {
        byte[] data = content(10);
        // The stored upload address answers 404; the upload is expected to succeed after
        // onNetworkChange, so the address must be looked up again from the real server.
        api.getAuthSession().setUploadServerAddress(fakeReply(404, "{}"));
        api.onNetworkChange();
        assertStored(api.putFile("/n.bin", new ByteArrayInputStream(data), data.length, null).upload(), data);
    }
}
