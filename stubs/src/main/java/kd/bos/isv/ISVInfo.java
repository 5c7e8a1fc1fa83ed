// Stand-in for the platform's developer (ISV) info.
package kd.bos.isv;

public class ISVInfo {
    public String getId() {
        return "kd";
    }
}
