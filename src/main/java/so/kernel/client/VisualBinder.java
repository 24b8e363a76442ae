package so.kernel.client;

import javax.swing.JInternalFrame;

import so.kernel.core.Binder;
import so.kernel.core.BinderShortcut;

/**
 * An internal frame of the desktop that shows a binder. Frames opened from the document library
 * keep their shortcut, so a restored desktop can open them again.
 */
public class VisualBinder extends JInternalFrame {

    private static final long serialVersionUID = 1L;
    private Binder binder;
    private BinderShortcut shortcut;

    protected VisualBinder() {
        super("", true, true, true, true);
    }

    public VisualBinder(String title, BinderShortcut shortcut) {
        super(title, true, true, true, true);
        this.shortcut = shortcut;
        this.binder = new Binder();
    }

    public Binder getBinder() {
        return binder;
    }

    public BinderShortcut getShortcut() {
        return shortcut;
    }
}
