// Stand-in for the Kingdee platform: loggers on java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void warn(Throwable error) {
                logger.log(Level.WARNING, String.valueOf(error), error);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(Throwable error) {
                logger.log(Level.SEVERE, String.valueOf(error), error);
            }

            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }
        };
    }
}
