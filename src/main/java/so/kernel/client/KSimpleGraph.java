package so.kernel.client;

import javax.swing.JComponent;

/**
 * A graph control that pages place (the first commit only lays it out: tooltip and bounds).
 */
public class KSimpleGraph extends JComponent {

    private static final long serialVersionUID = 1L;
}
