package so.kernel.client;

import javax.swing.JComponent;

/**
 * A list selector control that pages place and style (the first commit sets only its border, colours, opacity, tooltip and bounds).
 */
public class KListSelector extends JComponent {

    private static final long serialVersionUID = 1L;
}
