package so.swing;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Shows a component's "real" border while the watched component has the focus, and its own
 * border otherwise (setRealBorder of KTextField, KPasswordField, KTextAreaScroll, KTablePanel).
 */
class RealBorderSwitch extends FocusAdapter {

    private final JComponent target;
    private Border realBorder;
    private Border switchBorder;

    RealBorderSwitch(JComponent target, Component focused) {
        this.target = target;
        focused.addFocusListener(this);
    }

    void setRealBorder(Border border) {
        realBorder = border;
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (realBorder != null) {
            switchBorder = target.getBorder();
            target.setBorder(realBorder);
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (switchBorder != null) {
            // A border set meanwhile (by the designer) stays.
            if (target.getBorder() == realBorder) {
                target.setBorder(switchBorder);
            }
            switchBorder = null;
        }
    }
}
