/*
 * Declares OCR recognition of uploaded files: one method returns recognized bank receipt data,
 * optionally narrowed by an account number and organization name, and another returns recognized
 * transaction detail data.
 */
package kd.tmc.bei.business.ocr.api;

import java.io.InputStream;

import kd.tmc.bei.common.bean.OcrTransDetailBean;
import kd.tmc.bei.common.constants.OcrReceiptBean;

/**
 * ocr识别接口
 */
public interface OcrService {

    /**
     * 识别pdf数据，获取回单识别数据
     *
     * @param ins
     * @param filename
     * @return {@link OcrReceiptBean}
     * @throws Exception
     */
    OcrReceiptBean getReceiptDetail(InputStream ins, String filename, String ocrAcctNum, String ocrOrgName) throws Exception;

    /**
     * Same receipt recognition, without the account and organization filter values.
     */
    OcrReceiptBean getReceiptDetail(InputStream ins, String filename) throws Exception;

    /**
     * 识别pdf数据，获取交易明细识别数据
     *
     * @param in
     * @param filename
     * @return {@link OcrTransDetailBean}
     * @throws Exception
     */
    OcrTransDetailBean getTransDetailBean(InputStream in, String filename) throws Exception;
}
