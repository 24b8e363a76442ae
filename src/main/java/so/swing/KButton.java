package so.swing;

import javax.swing.JButton;

/**
 * Button with a caption; the key names the standard action ("OK", "Cancel", "Back", ...) and is
 * kept as the button's name and action command.
 */
public class KButton extends JButton {

    private static final long serialVersionUID = 1L;

    public KButton(String key, String text) {
        super(text);
        setName(key);
        setActionCommand(key);
    }
}
