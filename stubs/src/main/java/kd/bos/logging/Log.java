// Stand-in for the platform's logger: writes to stderr, "{}" placeholders filled in order.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void error(Object msg, Object... args) {
        write("ERROR", String.valueOf(msg instanceof Throwable ? msg.toString() : msg), args);
    }

    /**
     * This stub prints to stderr. Extra arguments are appended after the message, and any
     * Throwable argument prints its stack trace.
     */
    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        Throwable thrown = null;
        int from = 0;
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                thrown = (Throwable) arg;
                continue;
            }
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                msg = msg + " " + arg;
                continue;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        sb.append(msg.substring(Math.min(from, msg.length())));
        System.err.println("[" + level + "] " + name + " - " + sb);
        if (thrown != null) {
            thrown.printStackTrace(System.err);
        }
    }
}
