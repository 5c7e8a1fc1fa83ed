// Stand-in for the platform's developer (ISV) registry: the host's own developer id.
package kd.bos.isv;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo();
    }
}
