/*
 * Lays one label over a KPanel background with BorderLayout, optionally padded by the given
 * insets, and forwards font and foreground changes to that label.
 */
package so.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A title band: one label on a plain or gradient background. Font and foreground set on the stripe
 * go to its label.
 */
public class KTitleStripe extends KPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel label;

    public KTitleStripe(JLabel label) {
        this(label, null);
    }

    public KTitleStripe(JLabel label, Insets insets) {
        super();
        this.label = label;
        setLayout(new BorderLayout());
        if (insets != null) {
            // The empty border replaces any border the label already had.
            label.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        }
        add(label, BorderLayout.CENTER);
    }

    public JLabel getLabel() {
        return label;
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // The superclass constructor can set the font and foreground before label is assigned, so
        // label may still be null here.
        if (label != null) {
            label.setFont(font);
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (label != null) {
            label.setForeground(fg);
        }
    }
}
