// Stand-in for the platform's event of a closed message box: the view it was shown on.
package kd.bos.form.events;

public class MessageBoxClosedEvent {
    private final Object source;

    public MessageBoxClosedEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
