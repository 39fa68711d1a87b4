/*
 * Stand-in for the platform, which can't be had here: a log that hands on to java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * 记录信息，"{}"依次替换为参数
     */
    public void info(String format, Object... args) {
        String message = format;
        for (int i = 0; i < args.length; i++) {
            message = message.replaceFirst("\\{\\}", "{" + i + "}");
        }
        logger.log(Level.INFO, message, args);
    }

    /**
     * 记录错误
     */
    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }
}
