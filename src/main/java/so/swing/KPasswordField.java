package so.swing;

import javax.swing.JPasswordField;
import javax.swing.border.Border;

/**
 * A password field that shows its "real" border while it has the focus and its own border
 * otherwise.
 */
public class KPasswordField extends JPasswordField {

    private static final long serialVersionUID = 1L;
    private final RealBorderSwitch borderSwitch;

    public KPasswordField() {
        borderSwitch = new RealBorderSwitch(this, this);
    }

    public void setRealBorder(Border border) {
        borderSwitch.setRealBorder(border);
    }
}
