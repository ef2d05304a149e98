/*
 * Uploads a stream below the chunk threshold in one ChunkUploadRequest, following the same
 * fast-scan-then-resume order as ChunkedUploadHelper. When the server reports a break point,
 * prepareUploader moves the stream past it and sends only the remaining bytes. Otherwise the whole
 * stream is sent.
 */
package com.huawei.cloud.file;

import com.huawei.cloud.file.exception.CloudFileException;
import com.huawei.cloud.file.upload.ChunkUploadRequest;
import com.huawei.cloud.file.upload.InitUploadRequest;
import com.huawei.cloud.file.upload.ResumeUploadRequest;
import com.huawei.cloud.file.util.CloudLogger;

import java.io.InputStream;

/**
 * 不支持分片上传
 *
 */
class SingleUploadHelper extends AbsUploadHelper {

    /**
     * 构造函数
     * 
     * @param remote 远程保存路径
     * @param in 文件数据流
     * @param len 文件长度
     * @param session 加速API会话
     * @param listener 进度条回调
     */
    public SingleUploadHelper(final String remote, final InputStream in, final long len, final CloudFileAPI session,
            final ProgressListener listener) {
        this.remotePath = remote;
        this.inputStream = in;
        this.fileSize = len;
        this.progressListener = listener;
        this.cloudFileApi = session;
    }

    /****************************************************************************
     * 切记  函数须完全依照与 chunkedupload方法中同样的上传策略！
     ***************************************************************************/
    @Override
    public String upload() throws CloudFileException {
        CloudLogger.debug("upload");
        String ret = null;
        //快传扫描结果
        boolean fastScanResult = false;
        //断点续传扫描结果
        String chunkstart = null;

        // As in the chunked path, an incomplete fast-scan reply supplies the break point when
        // resume is on, so the separate query below runs only if that reply gave none.
        if (this.fastScanEnabled) {
            // 执行快传扫描
            this.fastScanQuery = new InitUploadRequest(remotePath, fileSize, cloudFileApi, fileMd5, sampleMd5s);
            checkAborted();
            ret = fastScanQuery.execute();
            if (this.isUploadComplete(ret)) {
                fastScanResult = true;
            } else if (this.breakPointEnabled) {
                chunkstart = parseBreakPoint(ret);
            }
        }
        if (!fastScanResult && this.breakPointEnabled && chunkstart == null) {
            // 执行断点续传扫描
            breakPointQuery = new ResumeUploadRequest(remotePath, fileSize, cloudFileApi);
            if (this.fastScanEnabled && fileMd5 != null) {
                breakPointQuery.setFileMd5(fileMd5);
            }
            checkAborted();
            ret = breakPointQuery.execute();
            chunkstart = parseBreakPoint(ret);
        }
        if (!fastScanResult) {
            prepareUploader(chunkstart);

            // The server's break point string is passed through unchanged, with null meaning from
            // the start, along with the same -1 that the chunked single-request path passes.
            chunkUploader.setResumeRange(chunkstart, -1);

            if (this.fastScanEnabled && this.fileMd5 != null) {
                chunkUploader.setFileMd5(fileMd5);
            }
            checkAborted();

            ret = chunkUploader.execute();
        }

        CloudLogger.debug("fastScan:" + fastScanEnabled + ",fastScanResult:" + fastScanResult + ",breakPointScan:"
                + breakPointEnabled + ",breakPointScanResult:" + chunkstart);

        return ret;
    }

    /**
     * 准备上传请求.
     * @param chunkstart 续传位置
     * @throws CloudFileException 准备请求异常
     */
    private void prepareUploader(final String chunkstart) throws CloudFileException {
        // Without a break point, the whole stream of fileSize bytes is sent.
        if (chunkstart == null) {
            chunkUploader = new ChunkUploadRequest(this.remotePath, this.inputStream, fileSize, fileSize,
                    this.cloudFileApi, progressListener);

        } else {
            // chunkstart is the last stored byte, so the resume offset is chunkstart + 1: "999"
            // skips 1000 bytes and sends fileSize - 1000.
            InputStream in = this.inputStream;
            long skipLen = 0;
            try {
                // Unlike the chunked helper, skip is called only once, so a short skip fails with
                // code 702; a non-numeric chunkstart is also caught here and reported as 702.
                skipLen = in.skip(Long.valueOf(chunkstart) + 1);
            } catch (Exception e) {
                CloudLogger.error(e.getMessage(), e);
                throw new CloudFileException(702, e.getMessage());
            }
            if (skipLen != Long.valueOf(chunkstart) + 1 || skipLen == 0) {
                throw new CloudFileException(702, "upload skipLen != offset ");
            }

            chunkUploader = new ChunkUploadRequest(this.remotePath, in, fileSize, fileSize
                    - (Long.valueOf(chunkstart) + 1), this.cloudFileApi, progressListener);
        }
    }
}
