// Stand-in for the shared treasury framework's account-sync request.
package kd.tmc.fbp.webapi.ebentity.biz.syncaccount;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class SyncAccountRequest extends EBRequest {
}
