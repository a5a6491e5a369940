// Stand-in for the APM agent's logger: prints to standard error, at most once per interval for an id.
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
    private static final Map<String, Long> lastOk = new ConcurrentHashMap<>();

    public static boolean checkOk(String id, int seconds) {
        long now = System.currentTimeMillis();
        Long last = lastOk.get(id);
        if (last != null && now - last < seconds * 1000L) {
            return false;
        }
        lastOk.put(id, now);
        return true;
    }

    public static void println(String id, Throwable t) {
        System.err.println("[" + id + "] " + t);
    }
}
