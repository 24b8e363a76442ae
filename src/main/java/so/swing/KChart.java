package so.swing;

import javax.swing.JComponent;

/**
 * A chart control that pages place (the first commit only lays it out: tooltip and bounds).
 */
public class KChart extends JComponent {

    private static final long serialVersionUID = 1L;
}
