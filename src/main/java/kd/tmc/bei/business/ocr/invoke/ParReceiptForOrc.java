/*
 * Sends a receipt file to the platform's AI OCR service and turns the JSON reply into an
 * OcrReceiptBean. A lazily created singleton exposes doPost, which reads the stream into memory,
 * Base64-encodes it, and calls one of two OCR methods depending on whether account or organization
 * filter values were given.
 */
package kd.tmc.bei.business.ocr.invoke;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.common.constants.OcrReceiptBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 解析回单OCR识别的工具类
 */
public class ParReceiptForOrc {

    private static final Log logger = LogFactory.getLog(ParReceiptForOrc.class);

    private ParReceiptForOrc() {

    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private volatile static ParReceiptForOrc instance = null;

    public static ParReceiptForOrc getInstance() {
        if (instance == null) {
            synchronized (ParReceiptForOrc.class) {
                if (instance == null) {
                    instance = new ParReceiptForOrc();
                }
            }
        }
        return instance;
    }

    public OcrReceiptBean doPost(InputStream ins, String filename, String ocrAcctNum, String ocrOrgName) throws Exception {
        String businessObject = "bei_elecreceipt";
        String templateNumber = "OPM-BankReceipt";
        String imageData = getBase64String(ins);
        Map<String, String> conditionData = new HashMap<>(4);
        // If either value is non-empty, both keys are added, so one of them may carry an empty or
        // null value. With neither, the plain recognition method is called without a condition
        // map.
        if(EmptyUtil.isNoEmpty(ocrAcctNum) || EmptyUtil.isNoEmpty(ocrOrgName)) {
            conditionData.put("bankAccounts", ocrAcctNum);
            conditionData.put("accountNames", ocrOrgName);
        }
        logger.info("ocrServiceBizParams: " + conditionData);
        String ocrResponse;
        if(conditionData.isEmpty()) {
            ocrResponse = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "distinguishOcrImage", businessObject, templateNumber, imageData);
        } else {
            ocrResponse = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "distinguishOcrImageWithParam", businessObject, templateNumber, imageData, conditionData);
        }
        logger.info("ocrServiceResult: " + ocrResponse);
        // fastjson maps the raw response, logged just above, onto the bean.
        return JSON.parseObject(ocrResponse, OcrReceiptBean.class);
    }

    private String getBase64String(InputStream ins) throws IOException {
        byte[] buff = new byte[1024];
        int len = 0;
        try (ByteArrayOutputStream swapStream = new ByteArrayOutputStream()) {
            // Reads 1024-byte chunks until the end of the stream and holds the whole file in
            // memory; the input stream is left open for the caller to close.
            while ((len = ins.read(buff)) != -1) {
                swapStream.write(buff,0,len);
            }
            return Base64.getEncoder().encodeToString(swapStream.toByteArray());
        } catch (IOException exception) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(exception));
            // The error is logged and then rethrown unchanged.
            throw exception;
        }
    }

}
