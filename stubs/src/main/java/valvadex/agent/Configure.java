// Stand-in for the APM agent's settings: the properties file named by the system property valvadex.config.
package valvadex.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;

public class Configure {
    private static final Configure instance = new Configure();

    private volatile Properties properties = new Properties();

    private Configure() {
        load();
    }

    public static Configure getInstance() {
        return instance;
    }

    /** Re-reads the file and runs every registered observer, as the agent does when the file changes. */
    public void reload() {
        load();
        ConfObserver.run();
    }

    private void load() {
        Properties loaded = new Properties();
        String path = System.getProperty("valvadex.config");
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                loaded.load(in);
            } catch (IOException e) {
                Logger.println("config", e);
            }
        }
        properties = loaded;
        ConfTrace.trace_sql_param_enabled = getBoolean("trace_sql_param_enabled", false);
    }

    public boolean getBoolean(String key, boolean def) {
        String value = properties.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(properties.getProperty(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int getInt(String key, int def, int min) {
        return Math.max(min, getInt(key, def));
    }
}
