// Stand-in for the platform's resource manager: no language packs are installed, so the given text is returned.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String bundle, Object... args) {
        return text;
    }
}
