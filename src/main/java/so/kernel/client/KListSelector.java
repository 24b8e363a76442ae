package so.kernel.client;

import javax.swing.JComponent;

/**
 * A list selector control that a page places and styles (KVisualPage.init sets its border,
 * colours, opacity, tooltip and bounds). It has no content of its own: nothing in this client
 * gives it a list.
 */
public class KListSelector extends JComponent {

    private static final long serialVersionUID = 1L;
}
