// Stand-in for the platform's distributed-transaction branch response.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
