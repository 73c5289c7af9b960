// Stand-in for the device's Trapz profiler SDK (amazon.profile): hands out named trace loggers.
package amazon.profile;

import java.util.HashMap;
import java.util.Map;

public class TLoggerFactory {

    private static final Map<String, TLogger> loggers = new HashMap<>();

    public static synchronized TLogger getLogger(String name) {
        TLogger logger = loggers.get(name);
        if (logger == null) {
            logger = new TLogger(name);
            loggers.put(name, logger);
        }
        return logger;
    }
}
