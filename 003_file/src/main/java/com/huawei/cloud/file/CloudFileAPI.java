/*
 * Entry point that picks an upload helper for a stream, based on its length and the thresholds
 * held in the wrapped AuthSession. Streams at or above the chunk threshold get a
 * ChunkedUploadHelper; all others get a SingleUploadHelper. The caller then runs upload on the
 * returned helper, optionally after fastScan or breakPointScan.
 */
package com.huawei.cloud.file;

import com.huawei.cloud.file.util.CloudLogger;

import java.io.InputStream;

/**
 * 此SDK提供基于云存储服务器文件的分块上传功能。上传时能进行断点续传、快传.
 *
 */
public class CloudFileAPI {

    /**
     * SDK版本
     */
    public static final String SDK_VERSION = "1.0.2";

    /**
     * AuthSession
     */
    private AuthSession authSession = null;

    /**
     * 构造函数
     *
     * @param authSession 用户鉴权会话
     */
    public CloudFileAPI(final AuthSession authSession) {
        this.authSession = authSession;
    }

    /**
     * 上传文件
     *
     * @param destpath 保存路径
     * @param inputStream InputStream
     * @param length 数据长度
     * @param progressListener 进度通知
     * @return AbsUploadHelper
     */
    public AbsUploadHelper putFile(final String destpath, final InputStream inputStream, final long length,
            final ProgressListener progressListener) {
        long needChunkFileSize = this.authSession.getNeedChunkFileSize();
        int chunkSize = this.authSession.getChunkSize();
        CloudLogger.debug("putFile,length:" + length + ",needChunkFileSize:" + needChunkFileSize + ",chunkSize:"
                + chunkSize);
        // Compared with >=: with the default 50 MiB threshold, a 50 MiB stream is chunked and one
        // byte less is sent in a single request.
        if (length >= needChunkFileSize) {
            //符合分片上传条件
            return new ChunkedUploadHelper(destpath, inputStream, length, this, progressListener, chunkSize);
        }
        //符合普通上传条件
        return new SingleUploadHelper(destpath, inputStream, length, this, progressListener);
    }

    /**
     * 网络发生变化
     */
    public void onNetworkChange() {
        CloudLogger.debug("onNetworkChange");
        //清除服务器地址
        this.authSession.setUploadServerAddress(null);
    }
    
    /**
     * 获取用户鉴权
     * @return AuthSession
     */
    public AuthSession getAuthSession() {
    	return authSession;
    }

}
