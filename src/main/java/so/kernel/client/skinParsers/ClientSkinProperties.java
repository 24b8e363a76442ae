package so.kernel.client.skinParsers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The client's skin settings, read once from the resource /skin.properties.
 */
public class ClientSkinProperties {

    private static Properties properties;

    private ClientSkinProperties() {
    }

    /** The setting, or null when the skin has none. */
    public static synchronized String getSkinProperty(String key) {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = ClientSkinProperties.class.getResourceAsStream("/skin.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException ex) {
                // no skin: every setting is absent
            }
        }
        return properties.getProperty(key);
    }
}
