/*
 * Sends a transaction detail file to the platform's AI OCR service and turns the JSON reply into
 * an OcrTransDetailBean, as ParReceiptForOrc does for receipts.
 */
package kd.tmc.bei.business.ocr.invoke;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.bei.common.bean.OcrTransDetailBean;

public class TransDetailForOcr {

    private static final TransDetailForOcr INSTANCE = new TransDetailForOcr();

    private TransDetailForOcr() {
    }

    public static TransDetailForOcr getInstance() {
        return INSTANCE;
    }

    public OcrTransDetailBean doPost(InputStream in, String filename) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        for (int len = in.read(buff); len != -1; len = in.read(buff)) {
            bytes.write(buff, 0, len);
        }
        String ocrResponse = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "distinguishOcrImage",
                new Object[]{"bei_transdetail", "OPM-BankTransDetail", Base64.getEncoder().encodeToString(bytes.toByteArray())});
        return JSON.parseObject(ocrResponse, OcrTransDetailBean.class);
    }
}
