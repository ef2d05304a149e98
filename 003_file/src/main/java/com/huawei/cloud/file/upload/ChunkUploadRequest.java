/*
 * Prepares the request that streams file content to the upload server. The constructor sets the
 * body stream, the sizes, the listener and a content range that covers the whole file. A caller
 * resuming an upload then calls setResumeRange to narrow that range and record the resume offset,
 * and setFileMd5 to attach the file digest, before the shared CloudHttpTask sends it.
 */
package com.huawei.cloud.file.upload;

import com.huawei.cloud.file.CloudFileAPI;
import com.huawei.cloud.file.ProgressListener;
import com.huawei.cloud.file.exception.CloudFileException;
import com.huawei.cloud.file.util.CloudLogger;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 构建文件分段上传的http请求。
 *
 */
public class ChunkUploadRequest extends CloudHttpTask {

    /**
     * 构建文件分段上传的http请求。
     *
     * @param requestPath 云空间服务器上传路径
     * @param chunkInputStream 文件输入流
     * @param fileLength 上传文件总大小
     * @param chunkSize 文件分段大小
     * @param cloudFileAPI 云空间的接口对象
     * @param progressListener 进度监听对象
     * @throws CloudFileException 接口的异常对象
     */
    public ChunkUploadRequest(String requestPath, InputStream chunkInputStream, long fileLength, long chunkSize,
        CloudFileAPI cloudFileAPI, ProgressListener progressListener) throws CloudFileException {

        this.requestBody = chunkInputStream;
        this.requestType = 2;
        this.fileSize = fileLength;
        this.chunkSize = chunkSize;
        this.progressListener = progressListener;

        try {
            // The service token is URL-encoded as UTF-8 so that characters such as '+' or '='
            // survive in the query string; an encoding failure is logged and rethrown as code 700.
            url = new StringBuilder().append(cloudFileAPI.getAuthSession().getUploadServerAddress())
                    .append(requestPath).append("?").append("service_token").append("=")
                    .append(URLEncoder.encode(cloudFileAPI.getAuthSession().getServiceToken(), "UTF-8")).toString();
        } catch (UnsupportedEncodingException e) {
            CloudLogger.error(e.toString(), e);
            throw new CloudFileException(CloudFileException._700_UNSUPPORTED_ENCODING_ERROR, e.toString());
        }

        // The default range covers the whole file: for 1000 bytes the header is "0-999/1000".
        headers.put("nsp-content-range", new StringBuilder().append("0-").append(fileLength - 1).append("/")
                .append(fileLength).toString());
        headers.put("Expect", "100-continue");
        headers.put("nsp-replace-flag", "false");
        headers.put("nsp-file-size", String.valueOf(fileLength));
        addAuthHeaders(cloudFileAPI.getAuthSession());
    }

    /**
     * 设置HTTP请求里面nsp-content-range头为分段上传的文件范围。
     *
     * @param lastRange lastRange
     * @param offset offset
     */
    public void setResumeRange(String lastRange, int offset) {

        // A null lastRange leaves the whole-file range from the constructor untouched, and this
        // method then sets no resumeOffset.
        if (lastRange != null) {

            // With offset -1, lastRange is read as the last byte already stored: lastRange "99"
            // with size 1000 gives "100-999/1000" and resumeOffset 100.
            if (offset == -1) {
                headers.put("nsp-content-range", new StringBuilder().append(Long.parseLong(lastRange) + 1).append("-")
                        .append(this.fileSize - 1).append("/").append(this.fileSize).toString());
                this.resumeOffset = Long.parseLong(lastRange) + 1;
            } else {
                // Otherwise lastRange is the start and offset is the chunk length, so "100" with
                // 50 gives "100-149/1000", while "0" or below falls back to "0-49/1000". A
                // non-numeric lastRange throws NumberFormatException.
                if (Long.parseLong(lastRange) > 0) {
                    headers.put("nsp-content-range", new StringBuilder()
                            .append(String.valueOf(Long.parseLong(lastRange))).append("-")
                            .append(Long.parseLong(lastRange) + offset - 1).append("/").append(this.fileSize)
                            .toString());
                } else {
                    headers.put("nsp-content-range",
                            new StringBuilder().append("0-").append(offset - 1).append("/").append(this.fileSize)
                                    .toString());
                }
                this.resumeOffset = Long.parseLong(lastRange);
            }
        }
    }

    /**
     * 设置文件的MD5摘要信息。
     *
     * @param fileMd5 上传文件的MD5摘要信息
     */
    public void setFileMd5(String fileMd5) {
        headers.put("nsp-file-md5", fileMd5);
    }
}
