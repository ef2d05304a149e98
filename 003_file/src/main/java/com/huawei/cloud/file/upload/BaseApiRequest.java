/*
 * Builds the request that asks the server for an upload address. Its JSON body holds an empty
 * clientIp and the getuploadaddr command, and it is sent with requestType 1 and the session's auth
 * headers.
 */
package com.huawei.cloud.file.upload;

import com.huawei.cloud.file.AuthSession;
import com.huawei.cloud.file.util.ApiCommands;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取上传地址的请求。
 */
public class BaseApiRequest extends CloudHttpTask {
    /**
     * BaseApiRequest
     * 
     * @param authSession 用户认证信息
     * @throws JSONException 构建请求参数失败
     */
    public BaseApiRequest(AuthSession authSession) throws JSONException {

        JSONObject reqParam = new JSONObject();
        reqParam.put("clientIp", "");
        reqParam.put("cmd", ApiCommands.getUploadAddrCommand);

        this.requestBody = reqParam.toString();
        this.requestType = 1;
        
        // In test mode the same address is used with plain http instead of https, and the system
        // property below can still override either one.
        if (AuthSession.isTest) {
        	url = "https://photoshare1.hicloud.com/JPJX/BaseAPI".replace("https://", "http://");
        } else {
        	url = "https://photoshare1.hicloud.com/JPJX/BaseAPI";
        }
        // The system property "cloudfile.baseapi.url", when set, replaces the address above.
        url = System.getProperty("cloudfile.baseapi.url", url);
        headers.put("Content-Type", "application/json");

        addAuthHeaders(authSession);

    }

}
