/*
 * Holds the shared state and steps of one file upload. Callers may run fastScan to hash the file
 * and breakPointScan to switch on resume, then call upload, which subclasses implement with the
 * request objects stored here. fastScan fills fileMd5 and sampleMd5s, and the subclasses pass
 * these to the init, resume and chunk requests; fileSize must already be set, since both hashes
 * are bounded by it. parseBreakPoint and isUploadComplete read the server's JSON replies. abort
 * sets a flag that checkAborted turns into a CloudFileException with code 900, and it cancels
 * whichever requests already exist.
 */
package com.huawei.cloud.file;

import com.huawei.cloud.file.exception.CloudFileException;
import com.huawei.cloud.file.upload.ChunkUploadRequest;
import com.huawei.cloud.file.upload.InitUploadRequest;
import com.huawei.cloud.file.upload.ResumeUploadRequest;
import com.huawei.cloud.file.util.CloudLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抽象基类, 子类实现具体的上传策略.
 *
 */
public abstract class AbsUploadHelper {
    
    //@formatter:off
    public static final String SERVER_RETURN_FILEID = "fileid";
    /**
     * These keys, together with SERVER_RETURN_FILEID, must all be present in a reply for
     * isUploadComplete to treat the upload as finished.
     */
    public static final String SERVER_RETURN_SIZE = "size";
    public static final String SERVER_RETURN_MD5 = "md5";
    public static final String SERVER_RETURN_CHECKSUM = "checksum";
    
    //@formatter:on

    /**
     * 文件全文的md5.
     */
    protected String fileMd5 = null;
    
    /**
     * 快传使用的文件MD5分片.
     */
    protected String sampleMd5s = null;
    
    /**
     * 文件长度.
     */
    protected long fileSize = 0;
    
    /**
     * 云空间端文件路径.
     */
    protected String remotePath = null;
    
    /**
     * 开关: 是否允许断点续传.
     */
    protected boolean breakPointEnabled = false;
    
    /**
     * 开关: 是否允许快传.
     */
    protected boolean fastScanEnabled = false;
    
    /**
     * 任务是否被取消.
     */
    protected boolean aborted = false;
    
    /**
     * 文件数据的输入流.
     */
    protected InputStream inputStream = null;
    
    /**
     * 进度条回调接口.
     */
    protected ProgressListener progressListener = null;
    
    /**
     * 分块或非分块上传请求.
     */
    protected ChunkUploadRequest chunkUploader = null;
     
    /**
     * 快传请求.
     */
    protected InitUploadRequest fastScanQuery = null;
    
    /**
     * 断点续传请求.
     */
    protected ResumeUploadRequest breakPointQuery = null;
    
    /**
     * CloudFileAPI实例
     */
    protected CloudFileAPI cloudFileApi = null;

    /**
     * 快传.
     * @param filePath 文件路径
     * @throws CloudFileException 文件上传异常
     */
    public void fastScan(final String filePath) throws CloudFileException {
        CloudLogger.debug("fastScan");
        // The flag is set before hashing starts, so it stays on even if hashing then throws.
        this.fastScanEnabled = true;
        File file = new File(filePath);
        InputStream fastScanInputStream = null;
        try {
            fastScanInputStream = new FileInputStream(file);
            //计算文件整体md5
            FileHasher fileHasher = new FileHasher(this);
            // Hashes bytes 0 to fileSize of the file at filePath through a separate stream, so
            // inputStream is not consumed; a fileSize of 0 yields the MD5 of no data.
            this.fileMd5 = fileHasher.computeMd5(fastScanInputStream, 0, this.fileSize);
            //计算分块文件md5s
            String[] fileMd5s = fileHasher.computeSampleMd5s(this.fileMd5, file, this.fileSize);
            JSONArray fileMd5sJson = new JSONArray();
            // The samples are stored as a JSON array string, such as ["ab..","cd.."], and that
            // string is what InitUploadRequest later receives.
            if (fileMd5s.length > 0) {
                for (int i = 0; i < fileMd5s.length; i++) {
                    fileMd5sJson.put(i, fileMd5s[i]);
                }
            }
            this.sampleMd5s = fileMd5sJson.toString();
        } catch (IOException e) {
            CloudLogger.error(e.getMessage(), e);
            // Both I/O and JSON failures surface as code 704 carrying the cause text.
            throw new CloudFileException(704, e.toString());
        } catch (JSONException e) {
            CloudLogger.error(e.getMessage(), e);
            throw new CloudFileException(704, e.toString());
        } finally {
            // The hashing stream is closed even on failure; computeSampleMd5s opens and closes its
            // own streams.
            if (fastScanInputStream != null) {
                try {
                    fastScanInputStream.close();
                } catch (IOException e) {
                    CloudLogger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 上传.
     * @return 服务器返回信息
     * @throws CloudFileException 文件上传异常
     */
    public abstract String upload() throws CloudFileException;

    /**
     * 开启断点续传功能.
     */
    public void breakPointScan() {
        CloudLogger.debug("breakPointScan");
        // Only sets the flag; the resume query itself runs inside upload().
        this.breakPointEnabled = true;
    }

    /**
     * 用户主动取消上传请求.
     */
    public void abort() {
        CloudLogger.debug("abort");
        // The flag is set first, so any later checkAborted call in upload or hashing throws code
        // 900. Requests created after this point are stopped by that check before they execute.
        this.aborted = true;
        if (this.fastScanQuery != null) {
            this.fastScanQuery.cancel();
        }
        if (this.breakPointQuery != null) {
            this.breakPointQuery.cancel();
        }
        if (this.chunkUploader != null) {
            this.chunkUploader.cancel();
        }
    }

    /**
     * 检测上传是否已经完成.
     *
     * @param returnValue 服务器返回结果
     * @return 是否已经完成
     */
    protected boolean isUploadComplete(final String returnValue) {
        // Any reply that cannot be parsed is logged and yields false instead of throwing, so
        // callers fall through to resume or chunk handling.
        boolean result = false;
        try {
            JSONObject json = new JSONObject(returnValue);
            if (json.has(SERVER_RETURN_SIZE) && json.has(SERVER_RETURN_FILEID) //
                    && json.has(SERVER_RETURN_MD5) && json.has(SERVER_RETURN_CHECKSUM)) {
                result = true;
            }
        } catch (Exception e) {
            CloudLogger.error(e.toString(), e);
        }
        return result;
    }

    /**
     * 从服务器返回结果中解析断点位置.
     * 
     * @param result 服务器返回的查询结果
     * @return 断点位置
     * @throws CloudFileException 结果解析异常
     */
    protected String parseBreakPoint(final String result) throws CloudFileException {
        // Returns null unless upload_status is "1" and the first completed_range entry starts at
        // "0". For example, {"upload_status":1,"completed_range":[[0,4194303]]} yields "4194303",
        // the last stored byte, and callers resume at 4194304. Only the first range is examined.
        String range = null;
        try {
            JSONObject json = new JSONObject(result);
            if (json.has("upload_status") //
                    && "1".equals(json.get("upload_status").toString())) {
                if (json.has("completed_range")) {
                    JSONArray completedRange = json.getJSONArray("completed_range");
                    if (completedRange != null && completedRange.length() > 0) {
                        JSONArray chunkToInt = completedRange.getJSONArray(0);
                        CloudLogger.debug("hasBreakPoint:" + chunkToInt.toString());

                        // Only a range that begins at byte 0 counts; a first range starting
                        // elsewhere leaves null, which callers treat as no stored prefix.
                        if ("0".equals(chunkToInt.get(0).toString())) {
                            range = chunkToInt.get(1).toString();
                        }
                    }
                }
            }
        } catch (Exception e) {
            CloudLogger.error(e.toString(), e);
            // Unlike isUploadComplete, a malformed reply here throws code 701.
            throw new CloudFileException(701, e.toString());
        }
        return range;
    }

    /**
     * 主动上传中止.
     * @throws CloudFileException 上传异常
     */
    protected void checkAborted() throws CloudFileException {
        // Called before the upload requests execute and between hashed buffers, so an abort takes
        // effect at those points.
        if (this.aborted) {
            throw new CloudFileException(900, "user abort!");
        }
    }

}
