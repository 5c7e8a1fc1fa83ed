/*
 * Covers the OCR and scan services against the scan.json example and a local scan server on port
 * 18731. OCR reads receipt and statement text files into beans, and the receipt data service
 * numbers receipts that lack a bill number. The scan service builds a scan page address and
 * fetches an image with a token that it caches across calls. The imisys_timeout cache entry is set
 * before each test, and the server is stopped after each one so the port is free for the next
 * test.
 */
package kd.tmc.bei.business.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.ScanServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.bei.business.ocr.impl.OcrServiceImpl;
import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;
import kd.tmc.bei.common.bean.OcrTransDetailBean;
import kd.tmc.bei.common.constants.OcrReceiptBean;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;

class OcrScanTest {
    private static final String URL = "http://127.0.0.1:18731/";

    @BeforeEach
    void load() {
        TestStore.loadExample("scan.json");
        TmcCacheHelper.getSessionlessCacheInstance().put("imisys_timeout", "0");
    }

    @AfterEach
    void stop() {
        // The last test relies on this port being closed again, checking that a connection to it
        // is refused.
        ScanServer.stop();
    }

    private static InputStream file(String name) throws Exception {
        return new FileInputStream("examples/ocr/" + name);
    }

    @Test
    void ocrReadsReceiptsAndDetailsFromTheFiles() throws Exception {
        OcrServiceImpl ocr = new OcrServiceImpl();
        OcrReceiptBean first = ocr.getReceiptDetail(file("receipt-1.txt"), "receipt-1.pdf");
        OcrReceiptBean second = ocr.getReceiptDetail(file("receipt-2.txt"), "receipt-2.pdf", "6222-0201", "Head office");

        assertEquals("HZ-2026-0001", first.getReceiptNo());
        // compareTo is used because BigDecimal.equals also compares scale, so 1250.50 and 1250.5
        // would count as different.
        assertEquals(0, new BigDecimal("1250.50").compareTo(first.getAmount()));
        assertEquals("Beta Services", second.getOppAccName());

        OcrTransDetailBean detail = ocr.getTransDetailBean(file("detail-1.txt"), "statement.pdf");
        assertEquals(0, new BigDecimal("5250.50").compareTo(detail.getBalance()));
        assertEquals("6222-0201", detail.getAccNo());
    }

    @Test
    void receiptsWithoutNumbersGetTheCodingRulesNext() {
        // setBillno returns JSON text whose statusCode is read. Sorting by billno then shows the
        // three receipts got consecutive numbers.
        String result = new ReceiptDataLevelService().setBillno();

        assertEquals("SUCCESS", JSON.parseObject(result).getString("statusCode"));
        assertEquals(Arrays.asList("ER-00041", "ER-00042", "ER-00043"), QueryServiceHelper.query("bei_elecreceipt", "billno",
                new QFilter[0], "billno").stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
    }

    @Test
    void scanSystemGivesThePageAndTheImageWithACachedToken() throws Exception {
        // The page address is the base URL plus a fixed path, with the phone passed as a query
        // parameter.
        assertEquals(URL + "imgsys/scan/bankReceipt?phone=13800000000",
                new ScanServiceImpl().getScanSystem("erp-bei", "scan-secret", URL, "13800000000"));
        // getImage succeeds even with a wrong secret, because the token cached by the previous
        // call is reused.
        try (InputStream image = ScanServiceImpl.getImage("erp-bei", "wrong", URL, "13800000000", "F-401")) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            assertEquals("receipt image of HZ-2026-0001", new Scanner(image, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    void aWrongSecretGetsNoTokenAndTheRunnerStillStopsTheServer() {
        // With no cached token, a wrong secret fails at the token request, and the server's error
        // text ends up in the exception message.
        EBBizNCException e = assertThrows(EBBizNCException.class,
                () -> new ScanServiceImpl().getScanSystem("erp-bei", "wrong", URL, "13800000000"));
        assertEquals("获取TOKEN失败：wrong client or signature。", e.getMessage());
        // Host.main run with the call command and the same wrong arguments must throw. The socket
        // check after it shows the runner still stopped the server despite the failure.
        assertThrows(Exception.class, () -> Host.main(new String[]{"examples/scan.json", "call", ScanServiceImpl.class.getName(),
                "getScanSystem", "[\"erp-bei\",\"wrong\",\"" + URL + "\",\"13800000000\"]"}));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 18731).close());
    }
}
