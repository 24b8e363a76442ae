/*
 * Shows the first certificate of a chain in two tabs: a General tab with GeneralPanel and a status
 * label, and a Details tab with CertificateChainPanel. setCertChain feeds both panels and then
 * starts validation. Validation either reuses a result cached by a ManageCertificatesDialog owner
 * or runs ValidateCertTask inside a modal WorkTask. The result reaches changeStatus, which stores
 * a status code from X509CertUtil in certStatus and rewrites the label from it.
 */
package so.kernel.client.cert.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

import so.kernel.client.cert.CertificateChainPanel;
import so.kernel.client.cert.CertificateModel;
import so.kernel.client.cert.GeneralPanel;
import so.kernel.client.cert.X509CerificateModel;
import so.swing.workers.KSwingWorker;
import so.swing.workers.WorkTask;
import so.swing.workers.tasks.ValidateCertTask;

public class CertificatePreviewPanel extends JPanel {

    private static final long serialVersionUID = -4046431383820926551L;
    /**
     * Private copy of the array, though its certificates are shared; null means nothing is
     * selected.
     */
    private X509Certificate[] chain;
    /**
     * Only read when chain is non-null; stays MISSING_CERTIFICATE until a validation result
     * arrives.
     */
    private int certStatus = X509CertUtil.MISSING_CERTIFICATE;
    private GeneralPanel generalPanel;
    private CertificateChainPanel certificateChainPanel;
    private JLabel jLabelCertificateStatus;
    private JDialog parent;

    public CertificatePreviewPanel(JDialog parent) {
        this(parent, null);
    }

    /**
     * This constructor fills the panels but does not validate, so the label shows the message for
     * the starting status until setCertChain is called.
     */
    public CertificatePreviewPanel(JDialog parent, X509Certificate[] chain) {
        this.chain = chain != null ? chain.clone() : null;
        this.parent = parent;
        initGUI();
    }

    /**
     * With a chain, the wait message is set before validation starts. With null, the label keeps
     * its old text, the model becomes null and validation returns at once.
     */
    public void setCertChain(X509Certificate[] chain) {
        if (chain != null) {
            jLabelCertificateStatus.setText(CertificateWizard.lng("Please wait, while the certificate is being verified..."));
        }
        this.chain = chain != null ? chain.clone() : null;
        // The panel gets the caller's array, while this.chain holds the copy.
        certificateChainPanel.setChain(chain);
        generalPanel.setModel(createDefaultCertModel());
        validateCertChaint(chain);
    }

    private void initGUI() {
        setLayout(new BorderLayout());

        JTabbedPane jTabbedPane = new JTabbedPane();

        generalPanel = new GeneralPanel();


        JSeparator jSeparator = new JSeparator();

        certificateChainPanel = new CertificateChainPanel();

        if (chain != null) {
            certificateChainPanel.setChain(chain);
            generalPanel.setModel(createDefaultCertModel());
        }
        JPanel mainGeneralPanel = new JPanel();
        mainGeneralPanel.setLayout(new BorderLayout());
        mainGeneralPanel.add(generalPanel, BorderLayout.LINE_START);

        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BorderLayout());

        jLabelCertificateStatus = new JLabel();
        jLabelCertificateStatus.setText(getGeneralMessage());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);

        JPanel statusLabelPanel = new JPanel();
        statusLabelPanel.setLayout(new GridBagLayout());
        statusLabelPanel.add(jLabelCertificateStatus, gridBagConstraints);

        statusPanel.add(statusLabelPanel, BorderLayout.WEST);
        statusPanel.add(jSeparator, BorderLayout.SOUTH);
        mainGeneralPanel.add(statusPanel, BorderLayout.NORTH);

        jTabbedPane.addTab(CertificateWizard.lng("General"), mainGeneralPanel);
        jTabbedPane.addTab(CertificateWizard.lng("Details"), certificateChainPanel);

        add(jTabbedPane, BorderLayout.CENTER);
    }

    private String getGeneralMessage() {
        if (chain != null) {
            return X509CertUtil.getGeneralMessage(certStatus);
        } else {
            return CertificateWizard.lng("There is no selected certificate");
        }
    }

    /**
     * Wraps chain[0] so that absent subject or issuer attributes show a placeholder instead of
     * null; returns null for a null or empty chain.
     */
    private CertificateModel createDefaultCertModel() {
        if (chain != null && chain.length != 0) {
            return new X509CerificateModel(chain[0]) {

                @Override
                public String getSubjectDN(String tag) {
                    String rval = super.getSubjectDN(tag);
                    if (rval == null) {
                        rval = "<Not Part Of Certificate>";
                    }

                    return rval;
                }

                @Override
                public String getIssuerDN(String tag) {
                    String rval = super.getIssuerDN(tag);
                    if (rval == null) {
                        rval = "<Not Part Of Certificate>";
                    }

                    return rval;
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Returns early for a null or empty chain. A cached result that is a ValidateCertTask is shown
     * as unverified, and any other non-null one goes to changeStatus. Only a null cached result
     * starts a new task.
     */
    private void validateCertChaint(X509Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            return;
        }

        // Reuse a validation result already known to the owning dialog
        if (parent instanceof ManageCertificatesDialog) {
            Object result = ((ManageCertificatesDialog) parent).getValidationResult(chain);
            if (result != null) {
                if (result instanceof ValidateCertTask) {
                    jLabelCertificateStatus.setText(CertificateWizard.lng("Selected certificate is not verifyed."));
                } else {
                    changeStatus(result);
                }
                return;
            }
        }
        Hashtable<Object, Object> env = new Hashtable<Object, Object>();
        // The whole chain goes to the worker in an environment keyed by so.param.cert.
        env.put("so.param.cert", chain);
        KSwingWorker worker = new ValidateCertTask(env, "x509:/validate/so.kernel.user.cert");
        WorkTask task = new WorkTask(parent,
                CertificateWizard.lng("Verification in progress:"),
                CertificateWizard.lng("Certificate is being verified."),
                CertificateWizard.lng("[step] seconds elapsed..."),
                worker);

        // The task is modal with the owning dialog as parent, and the listener receives the
        // outcome as the event source.
        task.setModal(true);
        task.addActionListener(new X509CertListener());
        task.go();


    }

    /**
     * A ValidateCertTask as the event source is shown as unverified; any other source is the
     * result and goes to changeStatus.
     */
    private class X509CertListener implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            Object result = evt.getSource();
            if (result instanceof ValidateCertTask) {
                CertificatePreviewPanel.this.jLabelCertificateStatus.setText(CertificateWizard.lng("Selected certificate is not verifyed."));
            } else {
                changeStatus(result);
            }

        }
    }

    /**
     * Ignores a null result. The status is computed from the first certificate, and the last
     * argument is true only for a one-certificate chain.
     */
    private void changeStatus(Object result) {
        if (result != null) {
            if (chain != null) {
                certStatus = X509CertUtil.parseStatus(chain[0], result, chain.length == 1);
            } else {
                certStatus = X509CertUtil.MISSING_CERTIFICATE;
            }
            jLabelCertificateStatus.setText(getGeneralMessage());
        }
    }
}
