/*
 * Loads config.properties on the first call and caches it. The method is synchronized, so
 * concurrent first calls load it only once.
 */
package common.parameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The main settings, read once from config.properties on the class path.
 */
public class properties {
    private static Properties yosProperties;

    public static synchronized Properties getYosProperties() {
        if (yosProperties == null) {
            Properties prop = new Properties();
            try (InputStream in = properties.class.getClassLoader().getResourceAsStream("config.properties")) {
                prop.load(in);
            } catch (IOException e) {
                // The cache is still null when reading fails, so the next call tries again.
                throw new UncheckedIOException(e);
            }
            yosProperties = prop;
        }
        return yosProperties;
    }
}
