/*
 * Shows the user's certificate chains in a list beside a preview pane, and lets the user import
 * chains, export one to a PKCS#7 file, or remove one before accepting or discarding the edits.
 * Selecting a row refreshes the preview and the Export and Remove buttons; Remove is enabled only
 * for chains found in certsCanRemove. Import opens a CertificateWizard, whose "add_certificate"
 * event starts a modal background validation; X509CertListener then adds the validated chain,
 * completed with its trust anchor, to both certs and certsCanRemove. Any add or remove sets
 * bChanged, which enables OK, lets OK send "set" to the single listener, and makes Cancel ask
 * before sending "refused".
 */
package so.kernel.client.cert.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import so.kernel.client.cert.CertWizardEnvironment;
import so.kernel.core.notary.CAUtil;
import so.kernel.core.notary.CertPaths;
import so.swing.KButton;
import so.swing.KDialog;
import so.swing.KOptionPane;
import so.swing.KPanel;
import so.swing.workers.KSwingWorker;
import so.swing.workers.WorkTask;
import so.swing.workers.tasks.ValidateCertTask;
import so.util.TimedHashtable;

/**
 * Provides dialog for add and remove certificates to/from user store
 */
public class ManageCertificatesDialog extends KDialog {
    private static final long serialVersionUID = -3060304372983316328L;
    //class variables    
    /**
     * Object with the User own public key signed certificate in a CertPath trust chain
     * and with trusted Trust Anchors (root certs). 
     */
    private CertPaths certs;
    /**
     * Certificate paths the user is allowed to remove
     */
    private Set<CertPath> certsCanRemove;
    /**
     * Owner frame, reused as the parent of the import wizard and of the validation progress task.
     */
    private JFrame parent;
    /**
     * Only one listener is kept; fireSet and fireRefused deliver events to it alone.
     */
    private ActionListener listener;
    /**
     * True once any chain has been added or removed; it gates the OK button, the "set" event and
     * the discard prompt on Cancel.
     */
    private boolean bChanged = false;
    
    // GUI - View and Controller part    
    private CertificatePreviewPanel prevewPanel;
    private CertificatesListPanel listPanel;
    private JButton buttonIMPORT;
    private JButton buttonEXPORT;
    private JButton buttonREMOVE;
    private KButton buttonOK;
    private KButton buttonCANCEL;
    
    /**
     * Read by initGUI to enable Import, so it must be assigned before initGUI runs.
     */
    private boolean bEnableAddCert = false;
    /**
     * Shared by the import wizard (as its starting file), the export chooser (as its starting
     * directory) and the public getter and setter, so each picks up where the last file dialog
     * left off.
     */
    private File lastSelectedCertFile = null;
    /**
     * Validation result per chain, created on the first result. Java arrays use identity equality,
     * so a lookup only hits with the same array instance that was validated.
     */
    private Map<X509Certificate[], Object> validatedCerts;
    
    public ManageCertificatesDialog(JFrame parent, boolean bEnableAddCert, boolean modal) {
        // Starts with no certificates and an empty removable set; certificates can be supplied
        // later through setCertificates.
        this(null, null, parent, bEnableAddCert, modal);
    }

    public ManageCertificatesDialog(CertPaths certs, List<?> certsCanRemove, JFrame parent, 
            boolean bEnableAddCert, boolean modal) {
        super(parent, modal);
        this.bEnableAddCert = bEnableAddCert;
        this.parent = parent;
        // The removable set and the GUI are built before setCertificates because that method fills
        // listPanel, which initGUI creates.
        initCertsCanRemove(certsCanRemove);
        initGUI();
        if(certs != null)
            setCertificates(certs);               
        setTitle(CertificateWizard.lng("Manage user certificates"));
        setSize(800, 600);
        center();
    }

    /**
     * Centres the dialog on the screen it belongs to. Example: bounds at 0,0 sized 1920x1080 with
     * an 800x600 dialog give x = (1920-800)/2 = 560 and y = (1080-600)/2 = 240.
     */
    public void center() {
        GraphicsConfiguration gc = getGraphicsConfiguration();
        Rectangle bounds = gc.getBounds();
        Dimension size = getSize();

        int x = bounds.x + (bounds.width - size.width) / 2;
        int y = bounds.y + (bounds.height - size.height) / 2;

        setLocation(x, y);
    }
    
    /**
     * Replaces the whole model and reloads the list; a null argument clears the model but leaves
     * the list rows unchanged.
     */
    public void setCertificates(CertPaths certs) {
        this.certs = certs;
        if(certs == null)
            return;
        Certificate[][] certificatesArray = certs.getCertificates();
        listPanel.setListData(certificatesArray);
    }       

    public CertPaths getCertificates() {
        return certs;
    }
    
    /**
     * Converts each removable CertPath back into a Certificate array, one array per path. A
     * HashSet is unordered, so the order of the arrays is unspecified. The scratch list is cleared
     * after each path so chains are not merged.
     */
    public List<Certificate[]> getCertsCanRemove() {
        List<Certificate[]> result = null;
        if(certsCanRemove != null) {
            result = new ArrayList(certsCanRemove.size());
            List<Certificate> list = new ArrayList<Certificate>();
            for(CertPath certPath : certsCanRemove) {                
                list.addAll(certPath.getCertificates());
                result.add(list.toArray(new Certificate[list.size()]));
                list.clear();
            }
        }
        return result;
    }
    
    /**
     * Accepts X509Certificate arrays, plain Certificate arrays or CertPath objects and stores them
     * all as CertPath, so that enableButtons can test membership by CertPath equality. Elements of
     * other types are ignored, and an element whose conversion throws CertificateException is
     * skipped without stopping the loop.
     */
    private void initCertsCanRemove(List<?> _certsCanRemove) {
        if(certsCanRemove == null)
            certsCanRemove = new HashSet<CertPath>();
        if(_certsCanRemove == null)
            return;
        for(Object element : _certsCanRemove) {
            try {
                if(element instanceof X509Certificate[]) {
                    certsCanRemove.add(CAUtil.toCertPath((X509Certificate[]) element));
                } else if(element instanceof Certificate[]) {
                    certsCanRemove.add(
                            CAUtil.toCertPath(CAUtil.toX509CertArray((Certificate[])element)));
                } else if(element instanceof CertPath) {
                    certsCanRemove.add((CertPath) element);
                }
            } catch(CertificateException ex) {
            }
        }
    }
    
    private void initGUI() {
        
        KPanel buttonsPanelLeft = new KPanel();
        buttonsPanelLeft.setOpaque(false);
        buttonsPanelLeft.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        buttonIMPORT = new JButton(CertificateWizard.lng("Import"));
        buttonIMPORT.setEnabled(bEnableAddCert);
        buttonIMPORT.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                importCertificate();
            }
        });
        buttonsPanelLeft.add(buttonIMPORT);
        buttonEXPORT = new JButton(CertificateWizard.lng("Export"));
        buttonEXPORT.setEnabled(false);
        buttonEXPORT.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportSelectedCertificate(listPanel.getSelectedIndex());
            }
        });
        buttonsPanelLeft.add(buttonEXPORT);
        buttonREMOVE = new JButton(CertificateWizard.lng("Remove"));
        buttonREMOVE.setEnabled(false);
        buttonREMOVE.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeSelectedCertificate(listPanel.getSelectedIndex());
            }
        });
        buttonsPanelLeft.add(buttonREMOVE);

        KPanel buttonsPanelRight = new KPanel();
        buttonsPanelRight.setOpaque(false);
        buttonsPanelRight.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonOK = new KButton("OK", "OK");
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The "set" event is sent before dispose, so the listener can still read
                // getCertificates from a live dialog.
                fireSet();
                dispose();
            }
        });
        // Always false at this point, because nothing can have changed before the dialog is built.
        buttonOK.setEnabled(bChanged);
        buttonsPanelRight.add(buttonOK);
        buttonCANCEL = new KButton("Cancel", "Close");
        buttonCANCEL.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               cancelButtonPressed();
            }
        });
        buttonsPanelRight.add(buttonCANCEL);
        
        KPanel buttonsPanel = new KPanel();
        buttonsPanel.setOpaque(false);
        buttonsPanel.setLayout(new BorderLayout());
        buttonsPanel.add(buttonsPanelLeft, BorderLayout.BEFORE_LINE_BEGINS);
        buttonsPanel.add(buttonsPanelRight, BorderLayout.AFTER_LINE_ENDS);
        
        KPanel mainButtonsPanel = new KPanel();
        mainButtonsPanel.setLayout(new BorderLayout(0, 4)); //4 px padding
        JSeparator jSeparator = new JSeparator();        
        mainButtonsPanel.add(jSeparator, BorderLayout.NORTH);
        mainButtonsPanel.add(buttonsPanel, BorderLayout.CENTER);
                                
        final JSplitPane jSplitPane = new JSplitPane();
        jSplitPane.setOpaque(false);
        listPanel = new CertificatesListPanel();
        listPanel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Reacts only to the final event of a selection gesture, so the preview is not
                // rebuilt while the user is still dragging.
                if(!e.getValueIsAdjusting()) {
                    int index = listPanel.getSelectedIndex();
                    // An index of -1 (selection cleared) reaches here too; initCertificateData
                    // then passes null to the preview, which clears it.
                    initCertificateData(index);
                    enableButtons(index);
                }
            }
        });
        jSplitPane.setLeftComponent(listPanel);
        
        prevewPanel = new CertificatePreviewPanel(this);
        prevewPanel.setOpaque(false);
        jSplitPane.setRightComponent(prevewPanel);
        
        KPanel mainPanel = new KPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(false);        
        mainPanel.add(mainButtonsPanel, BorderLayout.SOUTH);
        mainPanel.add(jSplitPane, BorderLayout.CENTER);
        getContentPane().add(mainPanel);        
    }
        
    private void initCertificateData(int selectedIndex) {
        X509Certificate[] newCert = null;
        // Needs a selection, a non-empty model and an index inside the visible list; otherwise the
        // preview gets null.
        if((selectedIndex >= 0 && certs != null) && certs.size() > 0
                && selectedIndex >= 0 && selectedIndex < listPanel.getCertsCount()) {
            Certificate[] certificatesArray = certs.get(selectedIndex);           
            newCert = CAUtil.toX509CertArray(certificatesArray);
        }
        prevewPanel.setCertChain(newCert);
    }
    
    /**
     * Export is enabled for any selection in a non-empty model. Remove is enabled only when the
     * selected chain, turned into a CertPath, equals a member of certsCanRemove. CertPath equality
     * compares type and certificate list, so a chain [A, B] matches a stored path of [A, B] but
     * not one of [A] alone. A failed conversion leaves Remove disabled.
     */
    private void enableButtons(int selectionIndex) {
        boolean bEnableExportButton = false;
        if((selectionIndex >= 0 && certs != null) && certs.size() > 0)
            bEnableExportButton = true;
        boolean bEnableRemoveButton = false;
        if((selectionIndex >= 0 && certs != null) && certs.size() > 0
                && selectionIndex >= 0 && selectionIndex < listPanel.getCertsCount()) {
            Certificate[] certificatesArray = certs.get(selectionIndex);
            try {
                CertPath newCertPath = CAUtil.toCertPath(CAUtil.toX509CertArray(certificatesArray));
                if(certsCanRemove.contains(newCertPath)) {
                    bEnableRemoveButton = true;
                }
            } catch(CertificateException ex) {
            }            
        }
        buttonEXPORT.setEnabled(bEnableExportButton);
        buttonREMOVE.setEnabled(bEnableRemoveButton);
    }
    
    /**
     * Only opens the wizard. The chain arrives later through actionHandler, which validates it
     * before anything is added.
     */
    private void importCertificate() {
        CertWizardEnvironment environment = new CertWizardEnvironmentImpl();
        environment.setSelectedKeyStoreFile(lastSelectedCertFile);

        final CertificateWizard certificateWizard = new CertificateWizard(parent, CertificateWizard.lng("Add certificate"), true, environment);
        certificateWizard.addActionListener(actionHandler);
        certificateWizard.show();        
    }
    
    private void exportSelectedCertificate(int selectedIndex) {
        if((selectedIndex >= 0 && certs != null) && certs.size() > 0) {
            int option = JFileChooser.CANCEL_OPTION;
            boolean bSaveFile = false;
            // Repeats the chooser until a file is written or the user cancels. Answering No to the
            // overwrite prompt leaves the file in place, so the write is skipped and the chooser
            // opens again.
            do {
                final JFileChooser fileChooser = new JFileChooser();
                fileChooser.setDialogTitle(CertificateWizard.lng("Select file to export certificate"));
                if(lastSelectedCertFile != null)
                    fileChooser.setCurrentDirectory(lastSelectedCertFile.getParentFile());
                option = fileChooser.showOpenDialog(this);
                if(option == JFileChooser.APPROVE_OPTION) {
                    final File file = fileChooser.getSelectedFile();
                    // Remembered even if the export later fails, so the next chooser opens in the
                    // same directory.
                    lastSelectedCertFile = file;
                    if(file.exists()) {
                        int optionAsk = KOptionPane.showConfirmDialog(this, CertificateWizard.lng("Do you want to overwrite existing file?"),
                            CertificateWizard.lng("Confirm to overwrite existing file"), KOptionPane.YES_NO_OPTION);
                        if(optionAsk == KOptionPane.YES_OPTION)
                            if(!file.delete()) {
                                // A failed delete throws out of the button handler and ends the
                                // loop without exporting.
                                throw new IllegalStateException("Cannot delete file "+file);                                        
                            }
                    }
                    // True after a confirmed delete, or for a new file. An IO failure is only
                    // logged, so the loop asks for another file.
                    if(!file.exists()) {
                        try {
                            if(!file.createNewFile())
                                throw new IOException("Cannot create new file "+file);
                            Certificate[] certificatesArray = certs.get(selectedIndex);
                            X509Certificate[] x509Cert = CAUtil.toX509CertArray(certificatesArray);
                            CAUtil.exportCP2PKCS7(x509Cert, file);
                            bSaveFile = true;
                        } catch(IOException ex) {
                            Logger.getLogger(ManageCertificatesDialog.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            } while(option != JFileChooser.CANCEL_OPTION && !bSaveFile);
        }
    }
    
    private void removeSelectedCertificate(int selectedIndex) {
        if((selectedIndex >= 0 && certs != null) && certs.size() > 0) {
            int option = KOptionPane.showConfirmDialog(this, CertificateWizard.lng("Do you want to remove selected certificate?"), 
                    CertificateWizard.lng("Remove certificate"), KOptionPane.YES_NO_OPTION);
            if(option == KOptionPane.YES_OPTION) {
                // Removes from the model first, then mirrors the change in the list. When the last
                // chain goes the list is cleared entirely rather than losing a single row.
                certs.remove(certs.get(selectedIndex));
                if(certs.size() > 0) {
                    listPanel.getModel().remove(selectedIndex);
                } else {
                    listPanel.setListData((Certificate[][]) null);
                }
                bChanged = true;
                // Only the CertPaths model changes; certsCanRemove keeps the removed path.
                buttonOK.setEnabled(bChanged);
            }
        }
    }
    
    public void addActionListener(ActionListener aListener) {
        listener = aListener;
    }

    /**
     * Clears the single listener whatever argument is passed.
     */
    public void removeActionListener(ActionListener aListener) {
        listener = null;
    }

    /**
     * Sends "set" only when something changed, so OK after no edits just closes the dialog.
     */
    protected void fireSet() {
        if (bChanged && listener != null) {
            ActionEvent event = new ActionEvent(this, 0, "set");
            listener.actionPerformed(event);
        }
    }

    protected void fireRefused() {
        if (listener != null) {
            ActionEvent event = new ActionEvent(this, 0, "refused");
            listener.actionPerformed(event);
        }
    }

    /**
     * With no changes it closes at once. With changes it closes only after the user confirms with
     * Yes, sending "refused" before disposing.
     */
    private void cancelButtonPressed() {
        int option = KOptionPane.NO_OPTION;
        if (bChanged) {
            option = KOptionPane.showConfirmDialog(this,
                    CertificateWizard.lng("All changes will be lost when certificate management dialog is closed! Do you want to continue?"),
                    CertificateWizard.lng("Cancel certificates changes"), KOptionPane.YES_NO_OPTION);
        }
        if (!bChanged || option == KOptionPane.YES_OPTION) {
            fireRefused();
            dispose();
        }
    }
    
    public File getLastSelectedFile() {
        return lastSelectedCertFile;
    }
 
    public void setLastSelectedFile(File lastSelectedCertFile) {
        this.lastSelectedCertFile = lastSelectedCertFile;
    }
    
    /**
     * Initialised as a field, so it exists before any constructor body runs and is ready when
     * importCertificate registers it with the wizard.
     */
    protected ActionListener actionHandler = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Both the command and the source type are checked before the source is cast to
            // CertificateWizard.
            if("add_certificate".equals(e.getActionCommand()) && (e.getSource() instanceof CertificateWizard)) {
                CertPaths addedCerts = ((CertificateWizard) e.getSource()).getCertPaths();
                lastSelectedCertFile = ((CertificateWizard) e.getSource()).getLastSelectedFile();                
                validateCert(addedCerts);
            }
        }
    };   

    /**
     * Only the first chain in the wizard's result is used; any further chains are ignored.
     */
    private X509Certificate[] getChain(CertPaths certPaths) {
        Certificate[] chain = certPaths.getCertificates()[0];
        return CAUtil.toX509CertArray(chain);
    }
    
    /**
     * Runs ValidateCertTask in a modal WorkTask that shows elapsed seconds. The chain travels to
     * the task under the "so.param.cert" key, and the outcome comes back through X509CertListener
     * as the event source. Empty or null input does nothing.
     */
    private void validateCert(CertPaths certPaths) {
        if(certPaths != null && certPaths.size() != 0) {
            X509Certificate[] chain = getChain(certPaths);
            Hashtable<Object, Object> env = new Hashtable<Object, Object>();
            env.put("so.param.cert", chain);
            KSwingWorker worker = new ValidateCertTask(env, "x509:/validate/so.kernel.user.cert");
            WorkTask task = new WorkTask(parent, CertificateWizard.lng("Verification in progress:"),
                CertificateWizard.lng("Certificate is being verified."), CertificateWizard.lng("[step] seconds elapsed..."), worker);
            task.setModal(true);
            task.addActionListener(new X509CertListener(chain));
            task.go();
        }
    }       
    
    /**
     * Compares issuer and subject names only; the signature is not checked.
     */
    private boolean isSelfSignded(X509Certificate cert) {
        Principal issuerDN = cert.getIssuerDN();
        Principal subjectDN = cert.getSubjectDN();
        return issuerDN.equals(subjectDN);
    }
    
    /**
     * Appends the trust anchor's certificate when the chain's last certificate is not self-issued.
     * Example: for [leaf, intermediate], where the intermediate's issuer equals the anchor's
     * subject, the result is [leaf, intermediate, anchor]. A name mismatch returns null, and a
     * chain ending in a self-issued certificate is returned unchanged.
     */
    private X509Certificate[] buildCP(X509Certificate[] chain, PKIXCertPathValidatorResult validatorResult) {
        if(chain.length > 0 && !isSelfSignded(chain[chain.length - 1])) {
            TrustAnchor trustAnchor = validatorResult.getTrustAnchor();
            X509Certificate trustedCert = trustAnchor.getTrustedCert(); 
            Principal issuerDN = chain[chain.length - 1].getIssuerDN();
            Principal subjectDN = trustedCert.getSubjectDN();
            if(!issuerDN.equals(subjectDN)) {
                return null;
            }
            X509Certificate[] tmp = new X509Certificate[chain.length + 1];
            System.arraycopy(chain, 0, tmp, 0, chain.length);
            tmp[tmp.length - 1] = trustedCert;
            chain = tmp;
        }
        return chain;
    }

    /**
     * One instance per validation run, holding the exact chain array that was sent to the task.
     */
    private class X509CertListener implements ActionListener {
        X509Certificate[] validatedChain;
        
        public X509CertListener(X509Certificate[] chain) {
            validatedChain = chain;
        }
        
        public void actionPerformed(ActionEvent evt) {
            Object result = evt.getSource();
            if(validatedCerts == null) {
                validatedCerts = new TimedHashtable(3);
                ((TimedHashtable) validatedCerts).setDefaultCollectTimeMinutes(3L);
            }
            // Stored under the original array, before buildCP may replace validatedChain, so
            // getValidationResult must be given the array that getChain produced.
            validatedCerts.put(validatedChain, result);
            if(result instanceof CertPathValidatorResult) {
                if(validatedChain != null) {
                    validatedChain = buildCP(
                            validatedChain, 
                            (PKIXCertPathValidatorResult)result);
                    if(certs == null)
                        certs = new CertPaths();
                    if(certsCanRemove == null)
                        certsCanRemove = new HashSet<CertPath>();
                    // A chain already present is not added a second time, but the list is still
                    // reloaded and the last row selected.
                    if(!certs.contains(validatedChain)) {
                        certs.add(validatedChain);
                        try {
                            certsCanRemove.add(CAUtil.toCertPath(CAUtil.toX509CertArray(validatedChain)));
                        } catch(CertificateException ex) {
                        }
                    }
                }                
                Certificate[][] certificatesArray = certs.getCertificates();
                listPanel.setListData(certificatesArray);
                // Selects the last row, where a newly added chain appears.
                listPanel.setSelectedIndex(certificatesArray.length - 1);
                bChanged = true;
                buttonOK.setEnabled(bChanged);
            } else {
                // Any result that is not a CertPathValidatorResult counts as a failure. A
                // single-certificate chain is also tested for self-signing, and the user is told
                // the status and asked to pick another certificate.
                int certStatus = X509CertUtil.parseStatus(validatedChain[0], result, (validatedChain.length == 1));
                KOptionPane.showMessageDialog(ManageCertificatesDialog.this, 
                        X509CertUtil.getGeneralMessage(certStatus) +
                        CertificateWizard.lng("Please, choose another certificate."));
            }
        }
    } //X509CertListener

    /**
     * Returns null until the first validation finishes, or when this exact array instance was
     * never validated.
     */
    public Object getValidationResult(X509Certificate[] cert) {
        return validatedCerts != null ? validatedCerts.get(cert) : null;
    }

} //ManageCertificatesDialog
