/*
 * Passes bytes on to the underlying stream and counts them. It calls the owner's listener with
 * uploadOffset plus the count, and the total size, at most about once every 500 ms.
 */
package com.huawei.cloud.file.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 写入时向监听对象报告上传进度的输出流。
 */
class ProgressOutputStream extends FilterOutputStream {
    final ProgressHttpEntity owner;
    private long lastReportTime = 0;
    private long reportInterval = 0;
    private long bytesWritten = 0;

    public ProgressOutputStream(ProgressHttpEntity owner, OutputStream outputStream) {
        super(outputStream);
        this.owner = owner;

        // 按照500毫秒刷新一次
        this.reportInterval = 500;
    }

    /**
     * 写入
     * 
     * @param buffer 缓冲区
     * @param offset 开始写入的位置
     * @param length 要写入的数量
     * @throws IOException 写入异常
     */
    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Overriding the array form writes the block in one call; FilterOutputStream's default
        // would route every byte through write(int) and count it there.
        out.write(buffer, offset, length);
        bytesWritten += length;
        long currentTime = System.currentTimeMillis();
        // The first write always reports, since lastReportTime starts at 0. The final block also
        // reports regardless of time: with offset 100 and total 1000, the sum reaches 1000 after
        // 900 bytes.
        if (currentTime - lastReportTime > reportInterval || owner.uploadOffset + bytesWritten == owner.totalSize) {
            lastReportTime = currentTime;

            owner.listener.onProgress(owner.uploadOffset + bytesWritten, owner.totalSize);
        }

    }

    @Override
    public void write(int oneByte) throws IOException {
        super.write(oneByte);
        bytesWritten += 1;

        long currentTime = System.currentTimeMillis();

        if (currentTime - lastReportTime > reportInterval) {
            lastReportTime = currentTime;

            owner.listener.onProgress(owner.uploadOffset + bytesWritten, owner.totalSize);
        }
    }

}
