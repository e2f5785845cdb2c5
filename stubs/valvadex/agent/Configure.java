// Stand-in for the monitoring agent: its configuration, key=value lines from the file that the
// system property valvadex.config names.
package valvadex.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

public class Configure {
    private static Configure instance;

    private volatile Properties props;

    public static synchronized Configure getInstance() {
        if (instance == null) {
            instance = new Configure();
            instance.load();
        }
        return instance;
    }

    /** The host's reload: reads the file again, then runs every observer. */
    public void reload() {
        load();
        ConfObserver.run();
    }

    private void load() {
        Properties loaded = new Properties();
        String file = System.getProperty("valvadex.config");
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                loaded.load(in);
            } catch (IOException e) {
                Logger.println("config", e);
            }
        }
        props = loaded;
    }

    public String getValue(String key) {
        return getValue(key, null);
    }

    public String getValue(String key, String def) {
        String value = props.getProperty(key);
        return value == null ? def : value.trim();
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getValue(key, "");
        return value.length() == 0 ? def : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(getValue(key, ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
