/*
 * Holds the caller's credentials and device details for the upload requests, plus the chunking
 * values that CloudFileAPI.putFile reads. The constructor captures the network operator code and
 * the network type once, from the Android TelephonyManager. getUploadServerAddress resolves the
 * upload server address lazily through a BaseApiRequest. The address stays cached until
 * setUploadServerAddress replaces or clears it, as CloudFileAPI.onNetworkChange does with null.
 */
package com.huawei.cloud.file;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.huawei.cloud.file.exception.CloudFileException;
import com.huawei.cloud.file.upload.BaseApiRequest;
import com.huawei.cloud.file.util.CloudLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存用户信息并进行校验.
 */
public class AuthSession {

    /**
     * 调试开关
     */
    public static volatile boolean isDebug = false;

    /**
     * 测试环境
     */
    public static volatile boolean isTest = false;

    /**
     * service token
     */
    private String serviceToken = null;

    /**
     * 上传服务器地址
     */
    private String uploadServerAddress = null;

    /**
     * 设备类型
     */
    private String deviceType = null;

    /**
     * 设备唯一标识
     */
    private String deviceId = null;

    /**
     * 鉴权类型
     */
    private String authType = null;

    /**
     * 站点ID
     */
    private String siteId = null;

    /**
     * 网络运营商(PLMN)
     */
    private String plmn = null;

    /**
     * 网络接入类型
     */
    private int netType = -1;

    /**
     * Files of this many bytes or more (50 MiB by default) go to chunked upload. putFile compares
     * with >=, so a file of exactly this size is chunked.
     */
    private long needChunkFileSize = 50 * 1024 * 1024;

    /**
     * Bytes per chunk, 4 MiB by default. ChunkedUploadHelper sends the remainder in one request
     * when that remainder is not larger than this, or when this value is not positive.
     */
    private int chunkSize = 4 * 1024 * 1024;

    /**
     * Private no-argument constructor, so a session cannot be created without credentials and a
     * Context.
     */
    @SuppressWarnings("unused")
    private AuthSession() {

    }

    /**
     * 构造函数.
     * 
     * @param serviceToken 鉴权令牌
     * @param deviceType 设备类型
     * @param deviceId 设备唯一标识
     * @param siteId 站点ID
     * @param authType 鉴权类型
     * @param ctx 上下文
     */
    public AuthSession(final String serviceToken, final String deviceType, final String deviceId, final String siteId,
            final String authType, final Context ctx) {
        this.serviceToken = serviceToken;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.authType = authType;
        this.siteId = siteId;
        // Both lookups happen only here, so later network changes do not refresh plmn or netType.
        this.plmn = queryPlmn(ctx);
        this.netType = queryNetType(ctx);
    }

    /**
     * 获取serviceToken.
     * @return serviceToken
     */
    public String getServiceToken() {
        return serviceToken;
    }

    /**
     * 获取上传地址.
     * @return 上传地址
     * @throws CloudFileException 调用上传地址请求异常
     */
    public String getUploadServerAddress() throws CloudFileException {
        // The server is queried only while no address is cached. Only the first entry of
        // uploadAddr is used; a missing key or an empty array leaves the field null, which fails
        // with code 706 below.
        if (uploadServerAddress == null) {
            try {
                BaseApiRequest getUploadAddrAPI = new BaseApiRequest(this);
                String result = getUploadAddrAPI.execute();
                JSONObject jb = new JSONObject(result);
                if (jb.has("uploadAddr")) {
                    JSONArray uploadServerArr = jb.getJSONArray("uploadAddr");
                    if (uploadServerArr.length() > 0) {
                        uploadServerAddress = uploadServerArr.getString(0);
                    }
                }
            } catch (JSONException e) {
                CloudLogger.error(e.toString(), e);
                // A reply that is not valid JSON fails with code 701.
                throw new CloudFileException(701, e.toString());
            }
        }

        if (uploadServerAddress == null) {
            throw new CloudFileException(706, "uploadServerAddress is null");
        }
        // In test mode the cached field itself is rewritten to http, so the change persists for
        // later calls.
        if (isTest) {
            uploadServerAddress = uploadServerAddress.replace("https://", "http://");
        }
        return uploadServerAddress;
    }

    /**
     * 设置上传地址.
     * @param uploadServerAddress 上传地址
     */
    public void setUploadServerAddress(final String uploadServerAddress) {
        // Passing null makes the next getUploadServerAddress call query the server again.
        this.uploadServerAddress = uploadServerAddress;
    }

    /**
     * 获取运营商信息.
     * 
     * @return 运营商信息
     */
    private String queryPlmn(final Context ctx) {
        String plmnTmp = "0";
        String imsi = null;
        // getNetworkOperator gives the operator's numeric code; a null, empty or blank value falls
        // back to "0".
        TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        imsi = mTelephonyMgr.getNetworkOperator();

        // 运营商信息为空时使用默认PLMN(0)
        if (imsi != null && !imsi.trim().equals("")) {
            plmnTmp = imsi;
        }
        CloudLogger.debug("getDevicePLMN->" + plmnTmp);
        return plmnTmp;

    }

    /**
     * 获取网络类型.
     * @return 网络类型
     */
    private int queryNetType(final Context ctx) {
        TelephonyManager tm;
        int netTypeTmp = -1;
        tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // If no TelephonyManager is available, -1 is kept as the network type.
        if (tm != null) {
            netTypeTmp = tm.getNetworkType();
        }
        CloudLogger.debug("getNetType->" + netTypeTmp);
        return netTypeTmp;
    }

    /**
     * 获取设备类型.
     * @return 设备类型
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * 获取设备Id.
     * @return 设备Id
     */
    public String getDeviceID() {
        return deviceId;
    }

    /**
     * 获取鉴权类型.
     * @return 鉴权类型
     */
    public String getAuthType() {
        return authType;
    }

    /**
     * 获取站点ID.
     * @return 站点ID
     */
    public String getSiteID() {
        return siteId;
    }

    /**
     * 获取运营商信息(PLMN).
     * @return 运营商信息
     */
    public String getPlmn() {
        return plmn;
    }
    
    /**
     * 获取网络类型.
     * @return 网络类型
     */
    public int getNetType() {
        return netType;
    }

    /**
     * 获取需要分块上传的文件大小
     * 
     * @return 文件size
     */
    public long getNeedChunkFileSize() {
        return this.needChunkFileSize;
    }

    /**
     * 设置需要分块上传的文件大小
     * 
     * @param fileSize 文件大小
     */
    public void setNeedChunkFileSize(long fileSize) {
        // No validation is done; the value changes the threshold that putFile uses for any later
        // upload.
        this.needChunkFileSize = fileSize;
    }

    /**
     * 获取上传的分块大小
     * 
     * @return 文件块大小
     */
    public int getChunkSize() {
        return this.chunkSize;
    }

    /**
     * 设置上传的分块大小
     * 
     * @param chunkSize 块大小
     */
    public void setChunkSize(int chunkSize) {
        // putFile reads this when it creates each ChunkedUploadHelper, so a change affects only
        // later uploads; a value of 0 or less makes the chunked helper send everything in one
        // request.
        this.chunkSize = chunkSize;
    }

}
