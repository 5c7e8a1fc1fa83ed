/*
 * The scan system (imaging system) of bank receipts: the address of its scanning page for a user.
 */
package kd.tmc.bei.business.ocr.api;

public interface ScanService {

    /**
     * Logs the client in and returns the scanning page address for the user with the phone number.
     */
    String getScanSystem(String clientId, String clientSercet, String url, String phone);
}
