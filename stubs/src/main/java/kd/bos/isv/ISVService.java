// Stand-in for the platform's developer (ISV) registry: the developer id the host's context names ("isv", kd when none).
package kd.bos.isv;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo();
    }
}
