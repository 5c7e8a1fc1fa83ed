/*
 * Talks to an external imaging system over HTTP. It builds a signed token request, obtains an
 * access token, and uses that token either to fetch the scanning page URL or to build a URL for
 * viewing, and then opening, a stored receipt image. The token and the time it was fetched are
 * kept in a shared distributed cache, and every call reuses them until they are two hours old,
 * whatever client or URL the call uses. getScanSystem runs through getPageUrl and doPost, while
 * getImage runs through getImgsysUrl; both paths reach getToken.
 */
package kd.tmc.bei.business.ocr.impl;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.bei.business.ocr.api.ScanService;
import kd.tmc.bei.common.scan.ScanResponse;
import kd.tmc.bei.common.scan.ScanResponseData;
import kd.tmc.bei.common.scan.ScanTokenRequest;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.service.ebservice.errorcode.ErrorCodeUtils;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class ScanServiceImpl implements ScanService {

    private static final Log logger = LogFactory.getLog(ScanServiceImpl.class);

    /**
     * Shared by all callers through the keys imisys_token and imisys_timeout.
     */
    private static DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();

    /**
     * Token lifetime in hours, compared against the whole hours elapsed in isTokenExpired.
     */
    private static final int TOKEN_TIMEOUT_HOURS = 2;

    @Override
    public String getScanSystem(String clientId, String clientSercet, String url, String phone) {
        return getPageUrl(clientId, clientSercet, url, phone);
    }

    /**
     * 获取请求token的params
     *
     * @param clientId
     * @param clientSercet
     * @return
     */
    private static String getTokenRequestBody(String clientId, String clientSercet, String phone) {
        StringBuilder sb = new StringBuilder();
        long currentTimeMillis = System.currentTimeMillis();
        String timestamp = String.valueOf(currentTimeMillis);
        sb.append(clientId);
        sb.append(clientSercet);
        sb.append(timestamp);
        // The sign is the MD5 hex of clientId, secret and timestamp joined in that order, and the
        // same timestamp is sent in the request so the two match. For example, id a, secret b and
        // time 1000 hash the string ab1000.
        String sign = DigestUtils.md5Hex(sb.toString());
        ScanTokenRequest request = new ScanTokenRequest();
        request.setClientId(clientId);
        request.setSign(sign);
        request.setTimestamp(currentTimeMillis);
        request.setFphoneNumber(phone);
        request.setLanguage("zh-CN");
        return JSON.toJSONString(request);
    }


    /**
     * 获取扫描系统页面url
     *
     * @param clientId
     * @param clientSercet
     * @param url
     * @return
     */
    private String getPageUrl(String clientId, String clientSercet, String url, String phone) {
        // 拼装url请求body
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        logger.info("ScanServiceImpl.getPageUrl jsonBody=" + jsonBody);
        // 请求影像系统页面url
        return doPost(url, jsonBody);
    }

    /**
     * 获取影像文件流
     * @param clientId 账号
     * @param clientSercet 验签
     * @param url 影像系统地址
     * @param phone
     * @param fileId 影像fileID
     * @return
     */
    @SdkDeprecated
    public static InputStream getImage(String clientId, String clientSercet, String url, String phone, String fileId){
        String imgsysUrl = getImgsysUrl(clientId, clientSercet, url, phone, fileId);
        HttpGet httpGet = new HttpGet(imgsysUrl);
        InputStream content = null;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse response = httpClient.execute(httpGet);
            // Returns the image read into memory, so that the client is closed here; on an
            // IOException the error is logged and null is returned.
            content = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        } catch (IOException e){
            logger.error(e);
        }
        return content;
    }


    /**
     * 获取影像的访问url
     *
     * @return
     */
    public static String getImgsysUrl(String clientId, String clientSercet, String url, String phone, String fileId) {
        // 拼装url请求body
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        // 先获取token
        String token = getToken(url, jsonBody);
        // 再获取URL
        String returnUrl = url + "imgsys/bill/erp/bankReceipt/view?access_token="+token+"&fileId="+fileId;
        // The URL is only built here, not requested; its token comes from the cache or from a
        // fresh login.
        return returnUrl;
    }

    /**
     * 发送请求
     */
    private String doPost(String url, String body) {
        // Despite the name, the page URL is fetched with a GET that carries the token as a query
        // parameter; body is used only for the token request.
        // 先获取token
        String token = getToken(url, body);
        // 再获取URL
        HttpGet httpGet = new HttpGet(url + "imgsys/bill/erp/bankReceipt/bankReceiptPageUrl?access_token=" + token);
        String responseDody;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse response = httpClient.execute(httpGet);
            logger.info("ScanServiceImpl.doPost response=" + response);
            responseDody = EntityUtils.toString(response.getEntity());
            logger.info("ScanServiceImpl.doPost responseDody=" + responseDody);
        } catch (Exception e) {
            logger.error(e);
            // Transport or read failures become an EBBizNCException with code TOKEN that carries
            // the exception message.
            throw new EBBizNCException(
                    ErrorCodeUtils.create("TOKEN", ResManager.loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0", "tmc-bei-business", e.getMessage())));
        }

        ScanResponse osResponse = JSON.parseObject(responseDody, ScanResponse.class);
        // Only errcode 0000 counts as success; any other code is raised with the server's
        // description.
        if (!"0000".equals(osResponse.getErrcode())) {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", ResManager.loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0", "tmc-bei-business", osResponse.getDescription())));
        }
        ScanResponseData data = osResponse.getData();
        return data.getBankReceiptPageUrl();
    }

    /**
     * 获取token
     */
    private static String getToken(String url, String body) {
        String token = cache.get("imisys_token");
        // A cached token is reused only while isTokenExpired reports it as under two hours old.
        if(token != null && !isTokenExpired()) {
            return token;
        }
        // 先获取token
        String tokenUrl = url + "archivebase/scan/login/token";
        // url is joined directly to the token path, so it needs a trailing slash; doPost joins
        // imgsys the same way.
        logger.info("请求影像系统获取token的url:" + tokenUrl);
        HttpPost httppost = new HttpPost(tokenUrl);
        httppost.addHeader("Content-Type", "application/json; charset=UTF-8");
        StringEntity se = new StringEntity(body, "UTF-8");
        se.setContentType("text/json");
        se.setContentEncoding(new BasicHeader("Content-Type",
                "application/json; charset=UTF-8"));
        httppost.setEntity(se);
        String responseDody;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            logger.info("请求影像系统获取token的body:" + body);
            HttpResponse response = httpClient.execute(httppost);
            responseDody = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            logger.error(e);
            throw new EBBizNCException(
                    ErrorCodeUtils.create("TOKEN", ResManager.loadKDString("获取TOKEN失败。", "ScanServiceImpl_1", "tmc-bei-business")));
        }
        ScanResponse result = JSON.parseObject(responseDody, ScanResponse.class);
        if (!"0000".equals(result.getErrcode())) {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", String.format(ResManager.loadKDString("获取TOKEN失败：%s。", "ScanServiceImpl_3", "tmc-bei-business"), result.getDescription())));
        }
        ScanResponseData data = result.getData();
        String accessToken = data.getAccessToken();
        // The fetch time is stored as a millisecond string so that isTokenExpired can parse it
        // back. Both keys are written together, and only after a successful response.
        String timeStr = System.currentTimeMillis() + "";
        cache.put("imisys_timeout", timeStr);
        cache.put("imisys_token", accessToken);
        return accessToken;
    }

    /**
     * 判断token是否过期
     *
     * @return
     */
    private static boolean isTokenExpired() {
        String timeStr = cache.get("imisys_timeout");
        if (timeStr != null) {
            try {
                long currTime = System.currentTimeMillis();
                long prevTime = Long.parseLong(timeStr);
                // This counts whole hours: 7,199,999 ms gives 1 and the token is kept, while
                // 7,200,000 ms gives 2 and the token expires.
                long hourDiff = (currTime - prevTime) / 1000 / 60 / 60;
                return hourDiff >= TOKEN_TIMEOUT_HOURS;
            } catch (Exception e) {
                // An unparsable timestamp counts as expired and forces a new login, as does a
                // missing one.
                return true;
            }
        }
        return true;
    }
}
