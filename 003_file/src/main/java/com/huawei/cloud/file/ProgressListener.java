package com.huawei.cloud.file;

/**
 * 进度条回调接口.
 *
 */
public abstract class ProgressListener {
    
    /**
     * 进度
     * @param transferred 已上传多少字节
     * @param total 总共多少字节
     */
    public abstract void onProgress(final long transferred, final long total);
}
