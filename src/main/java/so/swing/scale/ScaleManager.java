package so.swing.scale;

import java.awt.Component;
import java.awt.Font;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Scales the font of components by a percentage of their base font, and remembers the scale and
 * the base font of each component. A component never scaled has the scale 100.
 */
public class ScaleManager {

    private static final Map<Component, Integer> scales = new WeakHashMap<>();

    private static final Map<Component, Font> baseFonts = new WeakHashMap<>();

    private ScaleManager() {
    }

    /**
     * @return the scale of the component in percent
     */
    public static synchronized int getScale(Component c) {
        Integer scale = scales.get(c);
        return (scale == null) ? 100 : scale;
    }

    /**
     * Sets the component's font to its base font (its current font the first time) scaled by the
     * given percentage.
     */
    public static synchronized void scale(Component c, int scale) {
        scales.put(c, scale);
        Font base = baseFonts.get(c);
        if (base == null) {
            base = c.getFont();
            baseFonts.put(c, base);
        }
        apply(c, base, scale);
    }

    /**
     * Sets the base font of the component and shows it at the component's scale.
     */
    public static synchronized void setFont(Component c, Font font) {
        baseFonts.put(c, font);
        apply(c, font, getScale(c));
    }

    private static void apply(Component c, Font base, int scale) {
        if ((base == null) || (scale == 100)) {
            c.setFont(base);
        } else {
            c.setFont(base.deriveFont(base.getSize2D() * scale / 100f));
        }
    }
}
