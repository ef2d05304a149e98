/*
 * Builds the resume request used to continue an interrupted upload. The URL carries a "resume"
 * flag and the URL-encoded service token after the upload server address and reqPath, and the
 * headers hold the file size, the no-replace flag and the auth headers. Unlike the init request,
 * the constructor does not set the file MD5; callers add it through setFileMd5 before sending.
 */
package com.huawei.cloud.file.upload;

import com.huawei.cloud.file.CloudFileAPI;
import com.huawei.cloud.file.exception.CloudFileException;
import com.huawei.cloud.file.util.CloudLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 构建resume回传的http请求。
 *
 */
public class ResumeUploadRequest extends CloudHttpTask {

    /**
     * 构建resume回传的http请求。
     *
     * @param reqPath 上传路径
     * @param fileSize 文件总大小
     * @param cloudFileAPI 云空间的接口对象
     * @throws CloudFileException 该接口的异常对象
     */
    public ResumeUploadRequest(String reqPath, long fileSize, CloudFileAPI cloudFileAPI) throws CloudFileException {
        try {
            this.requestType = 2;
            // Encoding the token as UTF-8 keeps reserved characters intact in the query; a failure
            // is logged and becomes code 700.
            url = new StringBuilder().append(cloudFileAPI.getAuthSession().getUploadServerAddress()).append(reqPath)
                    .append("?").append("resume").append("&").append("service_token").append("=")
                    .append(URLEncoder.encode(cloudFileAPI.getAuthSession().getServiceToken(), "UTF-8")).toString();
        } catch (UnsupportedEncodingException e) {
            CloudLogger.error(e.toString(), e);
            throw new CloudFileException(CloudFileException._700_UNSUPPORTED_ENCODING_ERROR, e.toString());
        }
        headers.put("Expect", "100-continue");
        headers.put("nsp-replace-flag", "false");
        headers.put("nsp-file-size", String.valueOf(fileSize));
        addAuthHeaders(cloudFileAPI.getAuthSession());
    }

    /**
     * 设置文件的MD5摘要信息。
     *
     * @param fileMd5 文件的MD5摘要信息
     */
    public void setFileMd5(String fileMd5) {
        headers.put("nsp-file-md5", fileMd5);
    }
}
