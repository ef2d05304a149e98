/*
 * Wraps another HTTP entity so that its body is written through a ProgressOutputStream, which
 * reads this object's listener, total size and starting offset to report upload progress.
 */
package com.huawei.cloud.file.upload;

import com.huawei.cloud.file.ProgressListener;
import com.huawei.cloud.file.util.CloudLogger;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntity extends HttpEntityWrapper {

    final ProgressListener listener;
    final long totalSize;
    /**
     * Holds the bytes sent earlier in a resumed upload; it is added to the new count so that
     * progress is reported against the whole file.
     */
    final long uploadOffset;

    /**
     * ProgressHttpEntity
     *
     * @param wrapped 被包装的HTTP实体
     * @param listener 该请求的进度监听对象
     * @param totalSize 文件总大小
     * @param uploadOffset 上传进度值
     */
    public ProgressHttpEntity(HttpEntity wrapped, ProgressListener listener, long totalSize, long uploadOffset) {
        super(wrapped);
        this.listener = listener;
        this.totalSize = totalSize;
        this.uploadOffset = uploadOffset;
        CloudLogger.debug("uploadOffset:" + this.uploadOffset);
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {

        // Each call creates a new counting stream, so every write of the body counts from zero
        // again.
        this.wrappedEntity.writeTo(new ProgressOutputStream(this, outstream));
    }
}
