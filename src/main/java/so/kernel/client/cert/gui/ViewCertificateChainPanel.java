/*
 * Final wizard step that displays the first certificate path of its CertPaths in a
 * CertificateChainPanel. Back, Cancel and Finish are shown and enabled, while Next stays hidden
 * and disabled. The wizard does the rest: back removes the last panel, cancel delegates, and
 * finish passes certPaths on.
 */
package so.kernel.client.cert.gui;

import java.awt.BorderLayout;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import so.kernel.client.cert.CertificateChainPanel;
import so.kernel.core.notary.CAUtil;
import so.kernel.core.notary.CertPaths;

/**
 * Last wizard step: shows the chosen chain. Finish hands the chain to the wizard, which then fires
 * "add_certificate"; Back drops this step again.
 */
public class ViewCertificateChainPanel extends WizardPanel {

    private static final long serialVersionUID = 1L;

    private final CertPaths certPaths;

    public ViewCertificateChainPanel(CertificateWizard wizard, CertPaths certPaths) {
        super(wizard);
        this.certPaths = certPaths;
        viewImagePanel(true);
        viewButtonPanel(true);
        viewButtons(true, false, true, true);
        enableButtons(true, false, true, true);
    }

    @Override
    public void initGUI() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 5));
        JLabel label = new JLabel(CertificateWizard.lng("Certificate chain:"));
        label.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        add(label, BorderLayout.NORTH);
        // Only the first path is shown; a null or empty CertPaths gives a null chain, which leaves
        // the chain panel empty.
        X509Certificate[] chain = certPaths != null && certPaths.size() > 0
                ? CAUtil.toX509CertArray(certPaths.get(0)) : null;
        add(new CertificateChainPanel(chain), BorderLayout.CENTER);
    }

    @Override
    public void back() {
        parent.removeLastPanel();
    }

    @Override
    public void cancel() {
        parent.cancel();
    }

    @Override
    public void finish() {
        parent.setCertPaths(certPaths);
    }
}
