package so.kernel.core.persistence;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import so.kernel.client.VisualBinder;

/**
 * The stream a desktop is saved to. Besides plain objects it writes the internal frames of the
 * desktop: DesktopInputStream.readBinder reads one back.
 */
public class DesktopOutputStream extends ObjectOutputStream {

    protected DesktopOutputStream() throws java.io.IOException {
    }

    public DesktopOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    /**
     * Writes the frame's name (the key of a system binder), its document library shortcut (null
     * for system binders), its title, bounds and icon and maximum state.
     */
    public void writeBinder(VisualBinder binder) throws IOException {
        writeObject(binder.getName());
        writeObject(binder.getShortcut());
        writeObject(binder.getTitle());
        writeObject(binder.getNormalBounds());
        writeBoolean(binder.isIcon());
        writeBoolean(binder.isMaximum());
    }
}
