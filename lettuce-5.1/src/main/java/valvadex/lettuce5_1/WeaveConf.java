/*
 * Holds the Redis argument tracing settings for the Lettuce plugin, loads them from Configure when
 * the class loads, and reloads them each time the observer registered under the plugin title runs.
 * It also logs Lettuce exceptions and trims argument strings to the configured length.
 */
package valvadex.lettuce5_1;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

    public static String weaving_plugin_title = "weaving@lettuce-5.1";

    public static boolean trace_redis_lettuce_args_enabled = false;
    public static int trace_redis_lettuce_args_max_count = 10;
    public static int trace_redis_lettuce_args_count = 5;
    public static int trace_redis_lettuce_args_length = 80;

    static {
        // Loading before registering means the fields hold configured values before any change
        // notification arrives.
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();
        trace_redis_lettuce_args_enabled = conf.getBoolean("trace_redis_lettuce_args_enabled", false);
        trace_redis_lettuce_args_max_count = conf.getInt("trace_redis_lettuce_args_max_count", 10);
        // The count is capped by max_count, which is read on the line above, so that line must
        // stay first: a count of 20 with max 10 gives 10.
        trace_redis_lettuce_args_count = Math.min(conf.getInt("trace_redis_lettuce_args_count", 5, 1), trace_redis_lettuce_args_max_count);
        trace_redis_lettuce_args_length = conf.getInt("trace_redis_lettuce_args_length", 80);
    }

    private static int argsErrCnt = 30;

    public static void logLettuceException(Throwable t) {
        // The exception is printed only when Logger.checkOk passes for this plugin's key;
        // otherwise it is dropped.
        if (Logger.checkOk("lettuce-5.1", 10)) {
            if (argsErrCnt > 0) {
                argsErrCnt--;
            }
            Logger.println("lettuce-5.1", t);
        }
    }

    public static String cutRedisParam(String str) {
        if (str == null) {
            return null;
        }
        int len = str.length();
        // i never exceeds the string length, so substring cannot go out of range.
        int i = Math.min(len, WeaveConf.trace_redis_lettuce_args_length);
        // Quoted values lose their quotes, others are cut to i characters. For "\"abc\"" with limit
        // 80, i is 5, giving abc. i > 1 keeps the end index from falling before the start.
        if (str.endsWith("\"") && i > 1) {
            str = str.substring(1, i - 1);
        } else {
            str = str.substring(0, i);
        }

        return str;
    }
}
