/*
 * Wraps the java.util.logging Logger for a class name or string in a private JdkLog adapter. It
 * maps debug to FINE, info to INFO, warn to WARNING and both error forms to SEVERE. Each getLog
 * call builds a new adapter, while Logger.getLogger returns the same logger for the same name, so
 * adapters for one name share level and handlers.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers over java.util.logging.
 */
public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new JdkLog(Logger.getLogger(name));
    }

    private static final class JdkLog implements Log {
        private final Logger logger;

        JdkLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        @Override
        public void debug(String msg) {
            logger.fine(msg);
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void info(String msg, Object... args) {
            // Skips the placeholder work entirely when INFO is off.
            if (!isInfoEnabled()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int at;
            int i = 0;
            // Stops at the first of no more "{}" or no more arguments: info("a {} b {}", 1) logs
            // "a 1 b {}", and extra arguments are dropped.
            while ((at = msg.indexOf("{}", from)) >= 0 && i < args.length) {
                sb.append(msg, from, at).append(args[i++]);
                from = at + 2;
            }
            // Appends the text after the last placeholder filled, including any unfilled ones.
            logger.info(sb.append(msg.substring(from)).toString());
        }

        @Override
        public void warn(String msg) {
            logger.warning(msg);
        }

        @Override
        public void error(Throwable e) {
            // Uses the throwable's toString as the message; String.valueOf turns a null into
            // "null".
            logger.log(Level.SEVERE, String.valueOf(e), e);
        }

        @Override
        public void error(String msg, Throwable e) {
            logger.log(Level.SEVERE, msg, e);
        }
    }
}
