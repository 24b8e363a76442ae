package so.swing;

import java.awt.Frame;

import javax.swing.JDialog;

/** JDialog of the K component family. */
public class KDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public KDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }
}
