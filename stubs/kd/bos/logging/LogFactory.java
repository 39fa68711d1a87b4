/*
 * Stand-in for the platform, which can't be had here: gives the log of a class.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {
    /**
     * @param type 类
     * @return 该类的日志
     */
    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }
}
