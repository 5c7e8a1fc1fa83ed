// Stand-in for the platform's developer (ISV) info: the developer id of the host's request context.
package kd.bos.isv;

import kd.bos.context.RequestContext;

public class ISVInfo {
    public String getId() {
        return RequestContext.get().getIsv();
    }
}
