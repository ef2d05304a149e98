/*
 * Sends one POST request built from the fields a subclass fills in (url, headers, requestBody,
 * sizes, listener) and returns the reply body decoded as UTF-8. execute turns a String body into a
 * UTF-8 entity and an InputStream body into a fixed-length entity of chunkSize bytes, optionally
 * wrapped for progress, writes it, then reads the status and body and maps each failure to a
 * CloudFileException code. cancel may run on another thread: it sets a volatile flag and
 * disconnects the connection that execute publishes in a volatile field, and execute's
 * checkCancelled calls, including those in its catch blocks, turn that into code 900.
 */
package com.huawei.cloud.file.upload;

import com.huawei.cloud.file.AuthSession;
import com.huawei.cloud.file.CloudFileAPI;
import com.huawei.cloud.file.ProgressListener;
import com.huawei.cloud.file.exception.CloudFileException;
import com.huawei.cloud.file.util.CloudLogger;
import com.huawei.cloud.file.util.LogMasker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;

/**
 * 一次HTTP请求: 子类设置url、请求头和请求体, execute发送请求并返回服务器的应答正文.
 */
public abstract class CloudHttpTask {

    /**
     * 请求地址
     */
    protected String url = null;

    /**
     * 请求体: JSON字符串(requestType 1)或文件数据流(requestType 2), init和resume请求为null
     */
    protected Object requestBody = null;

    /**
     * 1: BaseAPI的JSON请求; 2: 上传服务器的请求
     */
    protected int requestType = 0;

    /**
     * 请求头
     */
    protected Map<String, String> headers = new HashMap<String, String>();

    /**
     * 文件总大小
     */
    protected long fileSize = 0;

    /**
     * 从requestBody中发送的字节数
     */
    protected long chunkSize = 0;

    /**
     * 请求体第一个字节在文件中的位置, 用于进度
     */
    protected long resumeOffset = 0;

    /**
     * 进度监听对象, 可以为null
     */
    protected ProgressListener progressListener = null;

    /**
     * 正在执行的请求
     */
    private volatile HttpURLConnection connection = null;

    /**
     * 请求是否被取消
     */
    private volatile boolean cancelled = false;

    /**
     * 添加用户鉴权和设备信息的请求头.
     *
     * @param authSession 用户认证信息
     */
    protected void addAuthHeaders(AuthSession authSession) {
        // Session values are stored exactly as given; execute later skips any header whose value
        // is null, so a missing session field just leaves that header out of the request.
        headers.put("x-service-token", authSession.getServiceToken());
        headers.put("x-device-type", authSession.getDeviceType());
        headers.put("x-device-id", authSession.getDeviceID());
        headers.put("x-auth-type", authSession.getAuthType());
        headers.put("x-site-id", authSession.getSiteID());
        headers.put("x-plmn", authSession.getPlmn());
        headers.put("x-net-type", String.valueOf(authSession.getNetType()));
        headers.put("x-sdk-version", CloudFileAPI.SDK_VERSION);
    }

    /**
     * 发送请求.
     *
     * @return 服务器应答正文
     * @throws CloudFileException HTTP状态码(非2xx), 901(I/O), 900(取消), 999(其他)
     */
    public String execute() throws CloudFileException {
        // The URL is masked through LogMasker before it reaches the debug log.
        CloudLogger.debug("execute:" + LogMasker.maskSensitive(url, true));
        HttpURLConnection conn = null;
        try {
            HttpEntity entity = null;
            // The body type picks the entity; anything that is neither a String nor an
            // InputStream, including null, gives no entity, so no body is written.
            if (requestBody instanceof String) {
                entity = new StringEntity((String) requestBody, "UTF-8");
            } else if (requestBody instanceof InputStream) {
                // Only chunkSize bytes are taken, starting wherever the caller left the stream;
                // for example, chunkSize 1000 on a stream already at byte 2000 sends bytes 2000 to
                // 2999.
                entity = new InputStreamEntity((InputStream) requestBody, chunkSize);
                if (progressListener != null) {
                    entity = new ProgressHttpEntity(entity, progressListener, fileSize, resumeOffset);
                }
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // The connection is published only after it is configured, so cancel can disconnect
            // it; the check right after catches a cancel that arrived earlier, when cancel found
            // no connection to close.
            connection = conn;
            checkCancelled();
            if (entity != null) {
                conn.setDoOutput(true);
                // Fixed-length mode sends the entity's length as Content-Length and streams the
                // body without buffering it all, so the entity must write exactly that many bytes.
                conn.setFixedLengthStreamingMode(entity.getContentLength());
                OutputStream out = conn.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            // A cancel that happened during the write is caught here, before blocking on the
            // reply.
            checkCancelled();
            int status = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null; in that
            // case the body is treated as empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : new String(readAll(in), "UTF-8");
            CloudLogger.debug("status:" + status + ",reply:" + LogMasker.maskSensitive(body, true));
            // Any status outside 200 to 299 becomes an exception carrying the raw status and body,
            // so a 503 reply surfaces as code 503.
            if (status < 200 || status >= 300) {
                throw new CloudFileException(status, body);
            }
            return body;
        } catch (CloudFileException e) {
            // Rethrown unchanged, so the catch-all below cannot rewrap the status or the 900 from
            // checkCancelled as 999.
            throw e;
        } catch (IOException e) {
            CloudLogger.error(e.toString(), e);
            // If cancel disconnected the socket, the resulting IOException is reported as 900
            // rather than 901.
            checkCancelled();
            throw new CloudFileException(CloudFileException._901_IO_ERROR, e.toString());
        } catch (Exception e) {
            CloudLogger.error(e.toString(), e);
            checkCancelled();
            throw new CloudFileException(CloudFileException._999_UNKNOWN_CLIENT_ERROR, e.toString());
        } finally {
            // The field is cleared before disconnecting, so a later cancel cannot reach a finished
            // connection; disconnect runs on every exit path.
            connection = null;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 取消请求, 正在执行的execute随后抛出900.
     */
    public void cancel() {
        // The flag is set first, so execute sees the cancel whether it has not yet published the
        // connection or is failing because of this disconnect.
        cancelled = true;
        // The field is read once into a local because execute may set it to null at the same time.
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void checkCancelled() throws CloudFileException {
        if (cancelled) {
            throw new CloudFileException(CloudFileException._900_USER_ABORT_CLIENT_ERROR, "request cancelled");
        }
    }

    /**
     * Reads to the end of the stream in 4096-byte pieces and closes the stream even when a read
     * fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
