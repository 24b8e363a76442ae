package so.kernel.client.cert.gui;

import so.swing.KPanel;

/**
 * One step of a CertificateWizard. The flags set by the subclass constructor tell the wizard which
 * buttons to show and enable while this step is the current one. initGUI runs once, after the
 * subclass constructor, when the wizard first asks the panel for its view or when the panel is
 * added to a shown wizard.
 */
public abstract class WizardPanel extends KPanel {

    private static final long serialVersionUID = 1L;

    protected CertificateWizard parent;

    private boolean guiInitialized;

    private boolean continueNext;
    private boolean viewImagePanel;
    private boolean viewButtonPanel;
    private boolean viewBack, viewNext, viewCancel, viewFinish;
    private boolean enableBack, enableNext, enableCancel, enableFinish;

    public WizardPanel(CertificateWizard wizard) {
        this.parent = wizard;
    }

    public abstract void initGUI();

    private void ensureGUI() {
        if (!guiInitialized) {
            guiInitialized = true;
            initGUI();
        }
    }

    @Override
    public void addNotify() {
        ensureGUI();
        super.addNotify();
    }

    public void next() {
        continueNext(true);
    }

    public void back() {
    }

    public void cancel() {
    }

    public void finish() {
    }

    public void panelVisible() {
    }

    protected void continueNext(boolean ok) {
        continueNext = ok;
    }

    public boolean getContinueNext() {
        return continueNext;
    }

    public boolean getContinueBack() {
        return true;
    }

    protected void viewImagePanel(boolean show) {
        viewImagePanel = show;
    }

    protected void viewButtonPanel(boolean show) {
        viewButtonPanel = show;
    }

    protected void viewButtons(boolean back, boolean next, boolean cancel, boolean finish) {
        viewBack = back;
        viewNext = next;
        viewCancel = cancel;
        viewFinish = finish;
    }

    protected void enableButtons(boolean back, boolean next, boolean cancel, boolean finish) {
        enableBack = back;
        enableNext = next;
        enableCancel = cancel;
        enableFinish = finish;
    }

    protected void enableNextButton(boolean enable) {
        enableNext = enable;
        if (parent != null && parent.isCurrent(this)) {
            parent.enableNextButton(enable);
        }
    }

    /** The first thing the wizard asks when the panel becomes current, so the GUI is built here. */
    public boolean getViewImagePanel() {
        ensureGUI();
        return viewImagePanel;
    }

    public boolean getViewButtonPanel() {
        return viewButtonPanel;
    }

    public boolean getViewBackButton() {
        return viewBack;
    }

    public boolean getViewNextButton() {
        return viewNext;
    }

    public boolean getViewCancelButton() {
        return viewCancel;
    }

    public boolean getViewFinishButton() {
        return viewFinish;
    }

    public boolean getEnableBackButton() {
        return enableBack;
    }

    public boolean getEnableNextButton() {
        return enableNext;
    }

    public boolean getEnableCancelButton() {
        return enableCancel;
    }

    public boolean getEnableFinishButton() {
        return enableFinish;
    }
}
