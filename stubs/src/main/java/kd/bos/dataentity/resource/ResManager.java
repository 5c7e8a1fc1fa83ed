// Stand-in for the platform's resource manager: no language packs are installed, so the given text is returned,
// with the arguments put in when there are any.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String bundle, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
