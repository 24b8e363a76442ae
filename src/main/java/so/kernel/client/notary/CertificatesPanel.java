/*
 * Dialog that shows a set of certificates, one tab per certificate, each tab being a
 * CertificatePanel. The frame is built in the constructor and stays empty until setCertificates
 * supplies a collection. The dialog is then filled, packed, centered on the parent frame and
 * shown, if the collection is not empty.
 */
package so.kernel.client.notary;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import so.kernel.core.notary.Certificates;
import so.swing.KDialog;

/**
 * Main panel of certificate panel. It contains tab panels to display
 * certificates information as one by one.
 */
public class CertificatesPanel extends KDialog {

    private static final long serialVersionUID = -5101343368993479533L;

    private Certificates certificates;
    private JTabbedPane tabbedPane;
    /**
     * The parent frame is used to center the dialog, so it must be non-null by the time
     * getPosition runs.
     */
    private final JFrame parent;

    /**
     * Creates new instance of certificate panel.
     *
     * @param parent a parent frame
     * @param modal <code>true</code> if dialog should be modal
     */
    public CertificatesPanel(final JFrame parent, final boolean modal) {
        super(parent, modal);
        this.parent = parent;
        init();
    }

    private void init() {
        // When the look and feel can draw window decorations, the native ones are dropped and
        // replaced with its frame style. This has to happen before the dialog becomes displayable.
        if (UIManager.getLookAndFeel().getSupportsWindowDecorations()) {
            super.setUndecorated(true);
            super.getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
        }

        super.setTitle("Certificates Information");

        final JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.setBorder(BorderFactory.createLoweredBevelBorder());

        getContentPane().add(infoPanel, BorderLayout.NORTH);

        tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
        infoPanel.add(tabbedPane, BorderLayout.CENTER);
    }

    private JPanel createItem(final X509Certificate cert) {
        final JPanel itemPanel = new CertificatePanel(cert);
        return itemPanel;
    }

    private void initTabbed() {
        for (int i = 0; i < certificates.size(); i++) {
            // Tab titles count from 1. Each element is cast to X509Certificate, and any other type
            // throws ClassCastException.
            tabbedPane.addTab(Integer.toString(i + 1), createItem((X509Certificate) certificates.get(i)));
        }

        if (certificates.size() > 0) {
            // pack comes first because getPosition centers using the packed size. For a modal
            // dialog, show blocks until the dialog is closed.
            pack();
            setLocation(getPosition(getSize()));
            show();
        }
    }

    /**
     * Set collection of certificates
     *
     * @param certs Certificates
     */
    public void setCertificates(final Certificates certs) {
        // Passing the same instance again does nothing. Passing null only clears the field and
        // adds no tabs.
        if (certificates != certs) {
            certificates = certs;
            if (certs != null) {
                initTabbed();
            }
        }
    }

    public Point getPosition(final Dimension dim) {
        final Dimension d = parent.getSize();
        final Point p = parent.getLocation();

        // Example: parent at (100,100) with size 800x600, dialog 400x300, gives (300,250). A
        // dialog larger than its parent gets a position above or to the left of the parent's
        // origin.
        final int x = (int) (p.getX() + (d.getWidth() - dim.getWidth()) / 2);
        final int y = (int) (p.getY() + (d.getHeight() - dim.getHeight()) / 2);

        return new Point(x, y);
    }
}
