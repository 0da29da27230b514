/*
 * Log text is built here: info, warn and error pass their level to log, which returns early when
 * that level is off, fills the placeholders and hands the text to the wrapped logger.
 */
package tamir.simpleeco;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thin wrapper over a JUL logger with "{}" placeholders filled in order. A trailing Throwable that
 * no placeholder uses is logged with its stack trace.
 */
public final class PluginLogger {
    private final Logger logger;

    public PluginLogger(Logger logger) {
        this.logger = logger;
    }

    public void info(String fmt, Object... args) { log(Level.INFO, fmt, args); }

    public void warn(String fmt, Object... args) { log(Level.WARNING, fmt, args); }

    public void error(String fmt, Object... args) { log(Level.SEVERE, fmt, args); }

    private void log(Level level, String fmt, Object[] args) {
        if (!logger.isLoggable(level)) return;
        if (args == null) args = new Object[0];
        String text = String.valueOf(fmt);
        StringBuilder out = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        // Stops when either the arguments or the placeholders run out, so with "a {} b {}" and one
        // argument the second {} stays literal.
        while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            out.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        out.append(text, from, text.length());
        // A Throwable that filled a placeholder appears only as text.
        Throwable thrown = used < args.length && args[args.length - 1] instanceof Throwable t ? t : null;
        logger.log(level, out.toString(), thrown);
    }
}
