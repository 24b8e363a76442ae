package so.kernel.client;

import java.io.File;
import java.util.Locale;

/** File chooser filter that shows directories and files with one of the given extensions. */
public class KernelFileFilter extends javax.swing.filechooser.FileFilter {

    private final String[] extensions;

    /** Extensions without the dot, e.g. "cer". */
    public KernelFileFilter(String[] extensions) {
        this.extensions = extensions.clone();
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (name.endsWith("." + ext.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        for (String ext : extensions) {
            sb.append(sb.length() == 0 ? "*." : ", *.").append(ext);
        }
        return sb.toString();
    }
}
