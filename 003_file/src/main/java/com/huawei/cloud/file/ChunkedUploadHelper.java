/*
 * Uploads a large stream as a series of fixed-size chunk requests, after optional fast-scan and
 * resume queries. upload first uses InitUploadRequest to ask the server whether fileMd5 and
 * sampleMd5s match a stored file. If the upload is still needed, it may query the stored break
 * point with ResumeUploadRequest. uploadChunks moves the stream past that point with
 * skipToBreakPoint and sends each chunk as its own ChunkUploadRequest. After each chunk it checks
 * that the server's reported break point has advanced to the new offset. The stream is read
 * forward only, so upload() consumes it.
 */
package com.huawei.cloud.file;

import com.huawei.cloud.file.exception.CloudFileException;
import com.huawei.cloud.file.upload.ChunkUploadRequest;
import com.huawei.cloud.file.upload.InitUploadRequest;
import com.huawei.cloud.file.upload.ResumeUploadRequest;
import com.huawei.cloud.file.util.CloudLogger;
import com.huawei.cloud.file.util.LogMasker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 分块上传
 *
 */
class ChunkedUploadHelper extends AbsUploadHelper {

    /**
     * 分块大小
     */
    private int chunkSize = -1;

    /**
     * 构造函数
     * 
     * @param remote 远程保存路径
     * @param in 文件数据流
     * @param len 文件长度
     * @param session 加速API会话
     * @param listener 进度条回调
     * @param defaultChunkSize 块大小
     */
    public ChunkedUploadHelper(final String remote, final InputStream in, final long len, final CloudFileAPI session,
            final ProgressListener listener, final int defaultChunkSize) {
        this.remotePath = remote;
        this.inputStream = in;
        this.fileSize = len;
        this.progressListener = listener;
        this.cloudFileApi = session;
        // uploadChunks may shrink this for the final chunk, so it changes during an upload.
        this.chunkSize = defaultChunkSize;
    }

    /****************************************************************************
     * 切记 该函数须完全依照与 upload方法中同样的上传策略！
    ***************************************************************************/
    @Override
    public String upload() throws CloudFileException {
        CloudLogger.debug("upload chunk");
        String ret = null;
        //快传扫描结果
        boolean fastScanResult = false;
        //断点续传扫描结果
        boolean breakPointScanResult = false;
        String chunkstart = null;

        // The fast-scan reply also serves as a resume reply: when it is not complete and resume is
        // on, its break point is reused and the separate query below is skipped.
        if (this.fastScanEnabled) {
            //快传请求
            this.fastScanQuery = new InitUploadRequest(remotePath, fileSize, cloudFileApi, fileMd5, sampleMd5s);
            checkAborted();
            ret = this.fastScanQuery.execute();
            if (this.isUploadComplete(ret)) {
                fastScanResult = true;
            } else if (this.breakPointEnabled) {
                chunkstart = parseBreakPoint(ret);
            }
        }
        // The resume query runs only when fast scan did not finish the upload and gave no break
        // point, which includes the case where fast scan is off.
        if (!fastScanResult && this.breakPointEnabled && chunkstart == null) {
            //断点续传扫描请求
            this.breakPointQuery = new ResumeUploadRequest(remotePath, fileSize, cloudFileApi);
            // fileMd5 is set only by fastScan, so without a prior fastScan the query carries no
            // file hash.
            if (this.fastScanEnabled && this.fileMd5 != null) {
                //查询断点时缺省使用fastScanEnabled的fileMd5
                breakPointQuery.setFileMd5(fileMd5);
            }
            checkAborted();
            ret = this.breakPointQuery.execute();
            chunkstart = parseBreakPoint(ret);
        }
        // A null chunkstart here means uploading from byte 0.
        if (!fastScanResult) {
            //上传数据
            ret = uploadChunks(chunkstart);
        }

        CloudLogger.debug("chunk fastScan:" + fastScanEnabled + ",fastScanResult:" + fastScanResult 
                    + ",breakPointScan:" + breakPointEnabled + ",breakPointScanResult:" + breakPointScanResult 
                    + ",result:" + LogMasker.maskSensitive(ret, true));

        return ret;
    }

    /**
     * 分块上传数据.
     * @param chunkstart 断点上传起始位置
     * @return 上传结果
     * @throws CloudFileException 上传异常
     */
    private String uploadChunks(final String chunkstart) throws CloudFileException {
        String ret = null;
        // The stream is moved forward before any chunk is read, so offset and stream position
        // agree from the start.
        long offset = skipToBreakPoint(chunkstart);

        try {
            // The loop runs only when more than one chunk remains. With fileSize 10 MiB, offset 0
            // and chunkSize 4 MiB it loops; with a fileSize of 4 MiB or less, the rest is sent in
            // one request below.
            if (fileSize > offset + chunkSize && chunkSize > 0) {
                while (offset < fileSize) {
                    checkAborted();
                    // The last chunk is cut to what remains. With 10 MiB and 4 MiB chunks, offsets
                    // 0 and 4 MiB send 4 MiB each, and offset 8 MiB sends 2 MiB. Because the field
                    // itself changes, it keeps that smaller size afterwards.
                    if (fileSize < offset + chunkSize) {
                        this.chunkSize = (int) (fileSize - offset);
                    }

                    // A new buffer is allocated per chunk; if allocation raises OutOfMemoryError,
                    // the outer catch turns it into code 707.
                    byte[] data = new byte[chunkSize];
                    try {
                        // Reads repeat until the whole chunk is filled. Running out of data first
                        // fails with code 703.
                        int dataLen = 0;
                        int readLen;
                        while (dataLen < chunkSize
                                && (readLen = this.inputStream.read(data, dataLen, chunkSize - dataLen)) > 0) {
                            dataLen += readLen;
                        }
                        CloudLogger.debug(String.valueOf(dataLen));
                        if (dataLen != chunkSize) {
                            throw new CloudFileException(703, "chunk read error");
                        }
                    } catch (IOException e) {
                        CloudLogger.error(e.getMessage(), e);
                        throw new CloudFileException(703, e
                                .getMessage());
                    }
                    // Each chunk gets its own request over an in-memory copy. chunkUploader is
                    // replaced every time, so abort cancels the request currently in flight.
                    chunkUploader = new ChunkUploadRequest(this.remotePath, new ByteArrayInputStream(data), fileSize,
                            chunkSize, this.cloudFileApi, this.progressListener);

                    // Gives the chunk's start within the whole file, for example "4194304" for the
                    // second 4 MiB chunk.
                    chunkUploader.setResumeRange(String.valueOf(offset), chunkSize);
                    if (fastScanEnabled && fileMd5 != null) {
                        chunkUploader.setFileMd5(fileMd5);
                    }

                    ret = chunkUploader.execute();

                    data = null;
                    //下一个断点
                    offset += chunkSize;                    
                    // After each chunk, the server must either report the file complete or report
                    // its stored break point at exactly offset - 1; any other reply ends with code
                    // 705.
                    if (isUploadComplete(ret)) {
                        //上传已经结束，结束
                        CloudLogger.debug("chunk upload break");
                        break;
                    } else if (!isBreakPointAt(ret, offset)) {
                        //抛出异常
                        throw new CloudFileException(705, "upload chunk not comlete");
                    }
                }
            } else {
                // Single-request path: the rest of the stream, fileSize - offset bytes, is sent as
                // is, with the server's chunkstart string, possibly null, as the resume range.
                chunkUploader = new ChunkUploadRequest(this.remotePath, this.inputStream, fileSize, fileSize - offset,
                        this.cloudFileApi, progressListener);
                chunkUploader.setResumeRange(chunkstart, -1);

                if (fastScanEnabled && fileMd5 != null) {
                    chunkUploader.setFileMd5(fileMd5);
                }
                checkAborted();

                ret = chunkUploader.execute();
            }
        } catch (OutOfMemoryError e) {
            CloudLogger.error(e.getMessage(), e);
            throw new CloudFileException(707, "out of memory error!");
        }

        return ret;
    }
    
    /**
     * 跳到断点位置.
     * @param chunkstart 服务器返回的断点位置
     * @return 断点
     * @throws CloudFileException 跳到断点异常
     */
    private long skipToBreakPoint(final String chunkstart) throws CloudFileException {
        // A null, empty or non-positive break point means starting at 0 with no skip. Otherwise
        // the stored range ends at chunkstart, so the offset is one past it; for example "4194303"
        // gives 4194304.
        long offset = 0;
        if (chunkstart != null && !"".equals(chunkstart) && Long.valueOf(chunkstart) > 0) {
            offset = Long.valueOf(chunkstart) + 1;
            {
                long skipLen = 0;
                try {
                    long step;
                    // skip may move fewer bytes than asked, so it repeats until offset is reached
                    // or skip returns 0.
                    while (skipLen < offset && (step = inputStream.skip(offset - skipLen)) > 0) {
                        skipLen += step;
                    }
                } catch (IOException e) {
                    CloudLogger.error(e.getMessage(), e);
                    throw new CloudFileException(702, "upload skipLen != offset ");
                }
                // Stopping short of offset, for example at the end of the stream, fails with code
                // 702.
                if (skipLen != offset || skipLen == 0) {
                    throw new CloudFileException(702, "upload skipLen != offset ");
                }
            }
        }
        return offset;
    }
    
    /**
     * 服务器返回的断点位置和指定位置是否匹配.
     * @param returnValue 服务器返回信息
     * @param offset 指定位置
     * @return 指定位置和服务器返回位置是否匹配
     */
    private boolean isBreakPointAt(final String returnValue, final long offset) {
        boolean isBreakPointAt;
        try {
            // A malformed reply, or one without a usable break point, counts as no match instead
            // of throwing, and the caller then raises code 705.
            isBreakPointAt = parseBreakPoint(returnValue) != null
                    && Long.valueOf(parseBreakPoint(returnValue)) + 1 == offset;
        } catch (CloudFileException e) {
            CloudLogger.error(e.getMessage(), e);
            isBreakPointAt = false;
        }
        return isBreakPointAt;
    }

}
