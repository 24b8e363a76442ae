/*
 * Holds the screen savers by name, in registration order, and the name of the active one. The
 * constructor registers the two built-in savers. The first of them becomes active until
 * setActiveScreenSaver picks another known name. Lookups by an unknown name fall back to the
 * active saver, so a caller always gets one of the registered savers. The public methods
 * synchronize on the registry.
 */
package so.kernel.client.screensaver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import so.swing.IconResourcer;

/**
 * The known screen savers by name and the one in use. The first registered is active until
 * setActiveScreenSaver picks another.
 */
public class ScreenSaverRegistryImpl {

    /**
     * Shared registry, built once when the class loads, with both built-in savers registered.
     */
    public static ScreenSaverRegistryImpl instance = new ScreenSaverRegistryImpl();
    private final Map<String, ScreenSaver> savers = new LinkedHashMap<String, ScreenSaver>();
    private String active;

    protected ScreenSaverRegistryImpl() {
        register(new BouncingLogo());
        register(new BlankScreen());
    }

    private void register(ScreenSaver saver) {
        // A second saver with the same name would replace the first in the map but keep the first
        // one's place in the order.
        savers.put(saver.getName(), saver);
        if (active == null) {
            active = saver.getName();
        }
    }

    public synchronized ScreenSaver getActiveScreenSaver() {
        return savers.get(active);
    }

    /** Makes the named saver active; an unknown name leaves the active one. */
    public synchronized void setActiveScreenSaver(String name) {
        if (savers.containsKey(name)) {
            active = name;
        }
    }

    /** The saver of that name, or the active one when the name is unknown. */
    public synchronized ScreenSaver getScreenSaver(String name) {
        ScreenSaver s = savers.get(name);
        return s != null ? s : getActiveScreenSaver();
    }

    public synchronized String[] getScreenSavers() {
        // Returns the names in registration order, as kept by the LinkedHashMap.
        return savers.keySet().toArray(new String[0]);
    }

    /**
     * The logo image (img/screensaver.png) and the program's name move across the screen,
     * bouncing off the edges and changing colour at each bounce.
     */
    static class BouncingLogo implements ScreenSaver {

        private static final Color[] COLORS = {Color.ORANGE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.YELLOW};
        /**
         * Static, so a name read once is shared by every clone made later.
         */
        private static String applicationName;
        private String label;
        private final Image logo;
        /**
         * x below zero means not yet placed; the first step centres the box and paint draws
         * nothing until then.
         */
        private int x = -1;
        private int y;
        private int dx = 3;
        private int dy = 2;
        private int color;
        /**
         * Starting estimates of the box size; each paint replaces them with the measured label and
         * logo height, and the next step bounces against these values.
         */
        private int boxW = 160;
        private int boxH = 80;

        BouncingLogo() {
            ImageIcon icon = IconResourcer.getIcon("img/screensaver.png");
            logo = icon == null ? null : icon.getImage();
            if (applicationName == null) {
                // Kept once known: while the server is gone the client properties can't be read.
                label = applicationName = so.kernel.client.DesktopMain.getString("ApplicationName");
            }
            // Used when the name was read earlier by another instance or could not be read; with
            // no name known, the literal fallback is shown.
            if (label == null) {
                label = applicationName != null ? applicationName : "SO";
            }
        }

        @Override
        public ScreenSaver cloneScreenSaver() {
            // A fresh instance, so each curtain has its own position, direction and colour.
            return new BouncingLogo();
        }

        @Override
        public String getName() {
            return "Bouncing logo";
        }

        @Override
        public JPanel getParameterEditor() {
            return null;
        }

        int getX() {
            return x;
        }

        int getY() {
            return y;
        }

        @Override
        public void step(int width, int height) {
            // Centres the box on the first tick. For example, width 800 and boxW 160 give x = 320.
            if (x < 0) {
                x = Math.max(0, (width - boxW) / 2);
                y = Math.max(0, (height - boxH) / 2);
            }
            x += dx;
            y += dy;
            // Reverses direction and clamps at the edge. For example, width 800, boxW 160, x 638
            // and dx 3 give x 641; 641 + 160 > 800, so dx becomes -3, x becomes 640 and the colour
            // advances.
            if (x < 0 || x + boxW > width) {
                dx = -dx;
                x = Math.max(0, Math.min(x, width - boxW));
                color++;
            }
            if (y < 0 || y + boxH > height) {
                dy = -dy;
                y = Math.max(0, Math.min(y, height - boxH));
                color++;
            }
        }

        @Override
        public void paint(Graphics2D g, int width, int height) {
            if (x < 0) {
                return;
            }
            // The modulo cycles through the five colours, one step per bounce.
            g.setColor(COLORS[color % COLORS.length]);
            // The font size is width / 12, kept between 10 and 24. Width 800 gives 66, clamped to
            // 24; width 96 gives 8, raised to 10.
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(24, width / 12))));
            FontMetrics fm = g.getFontMetrics();
            // The box is the label's width (at least the 32-pixel logo) and the text height plus
            // 36 pixels for the logo and the gap.
            boxW = Math.max(fm.stringWidth(label), 32);
            boxH = fm.getHeight() + 36;
            if (logo != null) {
                g.drawImage(logo, x + (boxW - 32) / 2, y, 32, 32, null);
            }
            // The outline is 31 pixels wide because drawRect covers width + 1 pixels; this keeps
            // it on the 32×32 logo.
            g.drawRect(x + (boxW - 32) / 2, y, 31, 31);
            g.drawString(label, x, y + 34 + fm.getAscent());
        }
    }

    /** Keeps the screen black. */
    static class BlankScreen implements ScreenSaver {

        @Override
        public ScreenSaver cloneScreenSaver() {
            // Has no state, so the single instance can serve every curtain.
            return this;
        }

        @Override
        public String getName() {
            return "Blank screen";
        }

        @Override
        public JPanel getParameterEditor() {
            return null;
        }

        @Override
        public void step(int width, int height) {
        }

        @Override
        public void paint(Graphics2D g, int width, int height) {
        }
    }
}
