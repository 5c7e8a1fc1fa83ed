// Stand-in for the shared treasury framework's status of a service call's result.
package kd.tmc.fbp.common.constant;

public enum RpcResultStatusCode {
    SUCCESS,
    ERROR
}
