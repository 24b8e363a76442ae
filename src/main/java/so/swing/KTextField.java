package so.swing;

import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * A text field that shows its "real" border while it has the focus and its own border
 * otherwise.
 */
public class KTextField extends JTextField {

    private static final long serialVersionUID = 1L;
    private final RealBorderSwitch borderSwitch;

    public KTextField() {
        borderSwitch = new RealBorderSwitch(this, this);
    }

    public void setRealBorder(Border border) {
        borderSwitch.setRealBorder(border);
    }
}
