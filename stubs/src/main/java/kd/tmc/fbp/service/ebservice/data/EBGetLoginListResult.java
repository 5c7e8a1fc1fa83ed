// Stand-in for the shared treasury framework's login-list result: the bank logins an account can use.
package kd.tmc.fbp.service.ebservice.data;

import java.util.List;

public class EBGetLoginListResult extends EBResult {
    public EBGetLoginListResult(EBResultStatusCode statusCode, String message, List<String> loginIds) {
        super(statusCode, message, loginIds);
    }
}
