package so.swing;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads images from the class path (src/main/resources).
 */
public class IconResourcer {

    protected IconResourcer() {
    }

    /** The image at path on the class path, e.g. "img/display.png"; null when there is none. */
    public static ImageIcon getIcon(String path) {
        URL url = IconResourcer.class.getClassLoader().getResource(path);
        return url == null ? null : new ImageIcon(url);
    }
}
