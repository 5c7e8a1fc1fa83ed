// Stand-in for the platform's kinds of operation message.
package kd.bos.form;

public enum MessageTypes {
    Business("business");

    private final String value;

    MessageTypes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
