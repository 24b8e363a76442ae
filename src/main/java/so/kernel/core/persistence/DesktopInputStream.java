package so.kernel.core.persistence;

import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import so.kernel.client.VisualBinder;
import so.kernel.core.BinderShortcut;

/**
 * Reads a desktop written by DesktopOutputStream.
 */
public class DesktopInputStream extends ObjectInputStream {

    protected DesktopInputStream() throws java.io.IOException {
    }

    public DesktopInputStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Reads one frame written by DesktopOutputStream.writeBinder. The resolver gives the frame
     * to restore for the name and shortcut read (null skips the record); its bounds and icon
     * and maximum state are then set. Returns that frame, or null when skipped.
     */
    public VisualBinder readBinder(BinderResolver resolver) throws IOException, ClassNotFoundException {
        String name = (String) readObject();
        BinderShortcut shortcut = (BinderShortcut) readObject();
        String title = (String) readObject();
        Rectangle bounds = (Rectangle) readObject();
        boolean icon = readBoolean();
        boolean maximum = readBoolean();
        VisualBinder binder = resolver.resolve(name, shortcut, title);
        if (binder != null) {
            binder.setBounds(bounds);
            try {
                binder.setMaximum(maximum);
                binder.setIcon(icon);
            } catch (PropertyVetoException e) {
            }
        }
        return binder;
    }

    /** Finds or opens the frame a saved record stands for. */
    public interface BinderResolver {

        VisualBinder resolve(String name, BinderShortcut shortcut, String title);
    }
}
