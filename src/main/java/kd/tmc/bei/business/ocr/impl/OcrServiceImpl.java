/*
 * Implements the OCR interface by passing receipt recognition to the ParReceiptForOrc singleton
 * and transaction detail recognition to the TransDetailForOcr singleton. Streams and file names
 * are passed through unchanged.
 */
package kd.tmc.bei.business.ocr.impl;

import java.io.InputStream;

import kd.tmc.bei.business.ocr.api.OcrService;
import kd.tmc.bei.business.ocr.invoke.ParReceiptForOrc;
import kd.tmc.bei.business.ocr.invoke.TransDetailForOcr;
import kd.tmc.bei.common.bean.OcrTransDetailBean;
import kd.tmc.bei.common.constants.OcrReceiptBean;

/**
 * ocr识别接口实现类
 *
 */
public class OcrServiceImpl implements OcrService {

    @Override
    public OcrReceiptBean getReceiptDetail(InputStream ins, String filename, String ocrAcctNum, String ocrOrgName) throws Exception {
        return ParReceiptForOrc.getInstance().doPost(ins, filename, ocrAcctNum, ocrOrgName);
    }

    @Override
    public OcrReceiptBean getReceiptDetail(InputStream ins, String filename) throws Exception {
        // Calls the four-argument receipt recognition with empty strings for both the account
        // number and the organization name.
        return ParReceiptForOrc.getInstance().doPost(ins, filename, "", "");
    }

    @Override
    public OcrTransDetailBean getTransDetailBean(InputStream in, String filename) throws Exception {
        return TransDetailForOcr.getInstance().doPost(in,filename);
    }
}
