// Stand-in for the platform's message centre: records each message sent; the host runner prints them.
package host.msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageService {
    /** The messages sent since the start, in order: title, content, receiver user ids, tag, type, entity. */
    public static final List<Map<String, Object>> SENT = new ArrayList<>();

    public void sendMessage(Map<String, Object> message) {
        SENT.add(message);
    }
}
