package so.swing;

import javax.swing.JComponent;

/**
 * A chart control that a page places with its tooltip and bounds (KVisualPage.add). It has no
 * content of its own: nothing in this client gives it data to draw.
 */
public class KChart extends JComponent {

    private static final long serialVersionUID = 1L;
}
