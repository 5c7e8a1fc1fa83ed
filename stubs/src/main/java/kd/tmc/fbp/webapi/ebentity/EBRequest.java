// Stand-in for the shared treasury framework's bank request: a header and a body.
package kd.tmc.fbp.webapi.ebentity;

public class EBRequest {
    private EBHeader header;
    private Object body;

    public EBHeader getHeader() {
        return header;
    }

    public void setHeader(EBHeader header) {
        this.header = header;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }
}
