package so.kernel.client.elf;

import java.awt.ComponentOrientation;
import java.util.Locale;

import so.kernel.client.DesktopMain;

/**
 * Settings that elf controls share with the desktop.
 */
public class ElfSystem {

    private ElfSystem() {
    }

    /**
     * @return the orientation of the desktop's current locale, or of the default locale when the
     *         desktop has none
     */
    public static ComponentOrientation getComponentOrientation() {
        Locale locale = DesktopMain.currentLocale();
        return ComponentOrientation.getOrientation((locale != null) ? locale : Locale.getDefault());
    }
}
