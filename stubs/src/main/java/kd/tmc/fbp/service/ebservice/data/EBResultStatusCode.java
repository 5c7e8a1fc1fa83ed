// Stand-in for the shared treasury framework's bank-call status.
package kd.tmc.fbp.service.ebservice.data;

public enum EBResultStatusCode {
    SUCCESS, ERROR
}
