package so.kernel.client.skinParsers;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Locale;

/**
 * Fonts of the skin: {@code font.<key>} in the skin properties, in Font.decode form
 * ("Dialog-BOLD-12"). When a font cannot show a locale's script it is replaced by
 * {@code font.substitute.<language>} from the skin, else by the first installed font that can.
 */
public class FontRewriteSkinParser {

    private FontRewriteSkinParser() {
    }

    /** The skin's font for the key, or null when the skin defines none. */
    public static Font getKernelFont(String key) {
        String spec = ClientSkinProperties.getSkinProperty("font." + key);
        return spec == null ? null : Font.decode(spec);
    }

    /**
     * A font of the same style and size that can show the locale's script, or null to keep the
     * font (it can show it, it is null, or no installed font can).
     */
    public static Font substituteIfNecessary(Font font, Locale locale) {
        if (font == null || locale == null) {
            return null;
        }
        String sample = locale.getDisplayLanguage(locale);
        if (font.canDisplayUpTo(sample) == -1) {
            return null;
        }
        String name = ClientSkinProperties.getSkinProperty("font.substitute." + locale.getLanguage());
        if (name != null) {
            return new Font(name, font.getStyle(), font.getSize());
        }
        for (Font f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
            if (f.canDisplayUpTo(sample) == -1) {
                return f.deriveFont(font.getStyle(), font.getSize2D());
            }
        }
        return null;
    }
}
