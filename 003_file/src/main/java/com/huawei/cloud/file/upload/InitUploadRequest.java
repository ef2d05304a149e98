/*
 * Builds the init request that opens an upload. The URL is the session's upload server address
 * plus reqPath, followed by an "init" flag and the URL-encoded service token. The headers carry
 * the file size, the whole-file MD5, the chunk digest, a no-replace flag and the session auth
 * headers. The constructor throws CloudFileException with code 700 if UTF-8 encoding is
 * unavailable.
 */
package com.huawei.cloud.file.upload;

import com.huawei.cloud.file.CloudFileAPI;
import com.huawei.cloud.file.exception.CloudFileException;
import com.huawei.cloud.file.util.CloudLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 构建init请求。
 *
 */
public class InitUploadRequest extends CloudHttpTask {

    /**
     * InitUploadRequest
     *
     * @param reqPath 服务器上传请求路径
     * @param fileSize 上传文件总大小
     * @param cloudFileAPI 云空间的接口对象
     * @param fileMD5 上传文件的MD5摘要信息
     * @param digest 文件块的MD5摘要信息
     * @throws CloudFileException 接口的异常对象
     */
    public InitUploadRequest(String reqPath, long fileSize, CloudFileAPI cloudFileAPI, String fileMD5, String digest)
            throws CloudFileException {

        try {
            this.requestType = 2;
            url = new StringBuilder().append(cloudFileAPI.getAuthSession().getUploadServerAddress()).append(reqPath)
                    .append("?").append("init").append("&").append("service_token").append("=")
                    .append(URLEncoder.encode(cloudFileAPI.getAuthSession().getServiceToken(), "UTF-8")).toString();
        } catch (UnsupportedEncodingException e) {
            CloudLogger.error(e.toString(), e);
            throw new CloudFileException(CloudFileException._700_UNSUPPORTED_ENCODING_ERROR, e.toString());
        }

        // Expect 100-continue lets the server reject the request from its headers before any body
        // is sent.
        headers.put("Expect", "100-continue");
        headers.put("nsp-replace-flag", "false");
        headers.put("nsp-file-size", String.valueOf(fileSize));
        headers.put("nsp-file-md5", fileMD5);
        headers.put("nsp-content-md5", digest);
        addAuthHeaders(cloudFileAPI.getAuthSession());
    }
}
