// Stand-in for the shared treasury framework's bank-check flag generator: a unique code per call.
package kd.tmc.fbp.common.helper;

import java.util.UUID;

public class GenBankcheckCode {
    public static String genCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
