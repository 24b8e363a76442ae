package so.swing;

import javax.swing.JLabel;

/** A JLabel of the K component family. */
public class KLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    public KLabel() {
    }
}
