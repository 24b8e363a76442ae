/*
 * Runs a dialog that steps the user through a sequence of WizardPanel cards to choose keystore
 * data: file, alias, password, private key and certificate paths. Each panel is added both to a
 * CardLayout holder and to a parallel list, and iCurrentPanelIndex tracks which card is showing.
 * Every card switch goes through setWizardViewForPanel, which asks the panel which image, buttons
 * and button states to apply. Back and Next first call the panel, which can veto the move through
 * its continue flags. The setters mark bChanged, Finish runs each panel's finish and then notifies
 * the single ActionListener, and a confirmed Cancel sends "refused" instead; the last keystore
 * file and the window size are kept in user Preferences.
 */
package so.kernel.client.cert.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import so.i18n.IntlFormat;
import so.i18n.IntlObj;
import so.kernel.client.cert.CertWizardEnvironment;
import so.kernel.core.notary.CertPaths;
import so.swing.KButton;
import so.swing.KDialog;
import so.swing.KLabel;
import so.swing.KOptionPane;
import so.swing.KPanel;

/**
 * Modal or modeless according to the flag given to the constructor; it is disposed after either
 * finishing or a confirmed cancel.
 */
public class CertificateWizard extends KDialog {

    private static final long serialVersionUID = -8847817624442768657L;

    /**
     * Holds only one receiver, because addActionListener replaces any earlier one; it gets the
     * "add_certificate" and "refused" commands.
     */
    private ActionListener listener; /* wizard action listener */

    /**
     * Position in vPanels of the card on screen; nextPanel and previousPanel change it together
     * with the CardLayout so the two stay in step.
     */
    private int iCurrentPanelIndex = 0; /* index indyczujcy aktualny panel */

    /**
     * Same order as the components in panelHolder, because CardLayout.next and previous walk that
     * component order while this list is read by index.
     */
    private final List<WizardPanel> vPanels = new ArrayList<WizardPanel>(); /* lista panelow */

    Color defaultColor = new Color(0, 0, 102);

    Font defaultFont = new Font("Comic Sans MS", Font.PLAIN, 16);

    private KLabel wizardImage = null;

    private KPanel wizardPanel = null;

    private KPanel imagePanel = null;

    /**
     * CardLayout container in which each panel is registered under the name passed to addPanel.
     */
    private KPanel panelHolder = null; /* panel do ktrego s dodawane inne panele */

    private KPanel buttonPanel = null;

    /**
     * Cached visibility so that viewImagePanel and hideImagePanel call setVisible only on a real
     * change; starts false to match the hidden image panel.
     */
    private boolean viewImagePanel = false;

    /**
     * Same role for the button panel, which also starts hidden.
     */
    private boolean viewButtonPanel = false;

    /* przyciski nawigowania */
    private KButton back = null;

    private KButton next = null;

    private KButton cancel = null;

    private KButton finish = null;

    /* obsluga przyciskow */
    private ActionListener backAction;

    private ActionListener nextAction;

    private ActionListener cancelAction;

    private ActionListener finishAction;

    private CertPaths certs;

    private CertWizardEnvironment environment;

    /**
     * Set by every setter of certificate data; fireSet stays silent while it is false, so a Finish
     * with nothing chosen sends no event.
     */
    private boolean bChanged = false;

    /**
     * Created lazily on first registration, under the lock on this.
     */
    private List<CertWizardListener> certWizardListeners;

    /**
     * Transient, so the key is left out if the dialog is serialized.
     */
    private transient PrivateKey privateKey;

    /**
     * Holds a private copy of the password given to setPass.
     */
    private transient char[] pass;

    /**
     * Konstruktor wywoujcy.
     */
    public CertificateWizard(Frame parent, String title, boolean modal, CertWizardEnvironment environment) {
        // Starts with no certificate paths; they can be supplied later through setCertPaths.
        this(parent, title, modal, null, environment);
    }

    /**
     * Konstruktor inicjalizujcy wywoywanie
     */
    public CertificateWizard(Frame parent, String title, boolean modal, CertPaths certs,
            CertWizardEnvironment environment) {
        super(parent, modal);

        this.certs = certs;
        this.environment = environment;

        // Restores the keystore file from Preferences only when the environment has not already
        // chosen one.
        if (environment.getSelectedKeyStoreFile() == null) {
            initLastSelectedFile();
        }
        // Persists the dialog size on every resize, so the next wizard opens at the same size.
        addComponentListener(new WizardComponentAdapter());
        // Must run before initGUI, which hands the four action fields to the buttons; until this
        // runs those fields are still null.
        initActions();
        initGUI();
        // Needs panelHolder and the buttons built by initGUI, because adding the first panel
        // applies its view settings at once.
        init();
        setTitle(title);
        // The size is set before center() runs, because center() reads it.
        setSize(getCertificateWizardSize());
        setResizable(true);
        center();
    }

    public void center() {
        // Centres on the bounds of the screen that holds the dialog, including that screen's
        // offset; e.g. bounds 0,0,1920x1080 and size 600x480 give x=660 and y=300.
        GraphicsConfiguration gc = getGraphicsConfiguration();
        Rectangle bounds = gc.getBounds();
        Dimension size = getSize();
        int x = bounds.x + (bounds.width - size.width) / 2;
        int y = bounds.y + (bounds.height - size.height) / 2;
        setLocation(x, y);
    }

    /**
     * Inicjalizacja wizarda
     */
    private void init() {

        // Because it is the first panel added, addPanel immediately shows it and applies its
        // button and image settings.
        ChooseCertificatePanel addCertificatePanel = new ChooseCertificatePanel(this);
        addPanel("ChooseCertificatePanel", addCertificatePanel);

    }

    /**
     * Inicjalizacja interfejsu uytkownika
     */
    private void initGUI() {

        wizardPanel = new KPanel();
        wizardPanel.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
        BorderLayout mainLayout = new BorderLayout(10, 10);
        wizardPanel.setLayout(mainLayout);
        wizardPanel.setOpaque(false);
        // Gradient background for the whole dialog; the inner panels are non-opaque so the
        // gradient shows through them.
        wizardPanel.setBackgroundGradientFilter(100, 1, new Color(150, 170, 194), 100, -1, new Color(209, 216, 227), 1);

        panelHolder = new KPanel();
        CardLayout card = new CardLayout(0, 0);
        panelHolder.setLayout(card);
        panelHolder.setOpaque(false);

        BorderLayout innerLayout = new BorderLayout();
        KPanel innerPanel = new KPanel();
        innerPanel.setOpaque(false);
        innerPanel.setLayout(innerLayout);
        innerPanel.add(panelHolder, BorderLayout.CENTER);

        wizardImage = new KLabel();
        wizardImage.setOpaque(false);
        imagePanel = new KPanel();
        imagePanel.setOpaque(false);
        imagePanel.setLayout(new BorderLayout());
        imagePanel.add(wizardImage, BorderLayout.CENTER);
        // Stays hidden until a panel reports getViewImagePanel() as true.
        imagePanel.setVisible(false);
        innerPanel.add(imagePanel, BorderLayout.WEST);

        buttonPanel = new KPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setOpaque(false);

        back = new KButton("Back", "Previous");
        back.setMnemonic('B');
        back.setFont(defaultFont);
        back.setForeground(defaultColor);
        next = new KButton("Forward", "Continue");
        next.setMnemonic('N');
        next.setFont(defaultFont);
        next.setForeground(defaultColor);
        cancel = new KButton("Cancel", "Cancel");
        cancel.setMnemonic('X');
        cancel.setFont(defaultFont);
        cancel.setForeground(defaultColor);
        finish = new KButton("Yes", "Finish");
        finish.setMnemonic('F');
        finish.setFont(defaultFont);
        finish.setForeground(defaultColor);
        buttonPanel.add(back);
        buttonPanel.add(next);
        buttonPanel.add(finish);
        buttonPanel.add(cancel);
        // Hidden until a panel asks for buttons through getViewButtonPanel().
        buttonPanel.setVisible(false);

        wizardPanel.add(buttonPanel, BorderLayout.SOUTH);

        wizardPanel.add(innerPanel, BorderLayout.CENTER);

        getContentPane().add(wizardPanel);

        // Enter on a focused button fires the same handler as a click; WHEN_FOCUSED limits this to
        // the button that has focus, which enableButtons chooses.
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        back.addActionListener(backAction);
        back.registerKeyboardAction(backAction, enter, JComponent.WHEN_FOCUSED);
        next.addActionListener(nextAction);
        next.registerKeyboardAction(nextAction, enter, JComponent.WHEN_FOCUSED);
        cancel.addActionListener(cancelAction);
        cancel.registerKeyboardAction(cancelAction, enter, JComponent.WHEN_FOCUSED);
        finish.addActionListener(finishAction);
        finish.registerKeyboardAction(finishAction, enter, JComponent.WHEN_FOCUSED);

    }

    /**
     * Inicjalizacja akcji
     */
    private void initActions() {
        // Each handler only delegates to a private method, so getBackAction and the others return
        // exactly what the buttons run.
        backAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                backButtonPressed();
            }
        };
        nextAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                nextButtonPressed();
            }
        };
        cancelAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButtonPressed();
            }
        };
        finishAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finishButtonPressed();
            }
        };
    }

    /**
     * Metoda sprawdza czy jest to aktualny panel
     */
    public boolean isCurrent(WizardPanel panel) {
        // Returns false rather than failing when the index points past the end of the list, for
        // example after panels were removed.
        if (iCurrentPanelIndex < vPanels.size())
            return panel == vPanels.get(iCurrentPanelIndex);
        return false;
    }

    /**
     * Metoda dodajaca panel do wizarda.
     */
    public void addPanel(String sName, WizardPanel panel) {
        // Registers the panel in the CardLayout and the list in the same order; only the very
        // first panel gets its view applied here, while later panels are configured when the user
        // navigates to them.
        panelHolder.add(sName, panel);
        vPanels.add(panel);
        if (vPanels.size() == 1) {
            setWizardViewForPanel(0);
        }
    }

    /**
     * Metoda usuwajaca dany panel z listy
     * 
     * @param iIndex: indeks panelu
     */
    public void removePanel(int iIndex) {
        // Removes the panel from the list and then the same object from the CardLayout holder;
        // iCurrentPanelIndex is not changed.
        panelHolder.remove(vPanels.remove(iIndex));
    }

    /**
     * Metoda usuwa ostatni panel
     */
    public void removeLastPanel() {
        // Does nothing when no panels are present.
        if (vPanels.size() > 0) {
            int iLastComp = vPanels.size() - 1;
            removePanel(iLastComp);
        }
    }

    /**
     * Metoda ktora przechodzi do nastepnego panelu
     */
    private void nextPanel() {
        WizardPanel panel = vPanels.get(iCurrentPanelIndex);
        // The panel handles Next first and sets its continue flag; the card and the index move
        // only when getContinueNext() then returns true.
        panel.next();
        if (panel.getContinueNext()) {
            CardLayout layout = (CardLayout) panelHolder.getLayout();
            layout.next(panelHolder);
            repaint();
            iCurrentPanelIndex++;
            setWizardViewForPanel(iCurrentPanelIndex);
        }
    }

    private void previousPanel() {
        WizardPanel panel = vPanels.get(iCurrentPanelIndex);
        // The panel can refuse the move through getContinueBack(); on the first panel nothing
        // moves even when it allows it.
        panel.back();
        if (panel.getContinueBack()) {
            if (iCurrentPanelIndex > 0) {
                CardLayout layout = (CardLayout) panelHolder.getLayout();
                layout.previous(panelHolder);
                repaint();
                iCurrentPanelIndex--;
                setWizardViewForPanel(iCurrentPanelIndex);
            }
        }
    }

    /* METODA WYWOYWANA PO WYBRANIU CANCEL LUB FINISH */
    /**
     * Metoda wywolywana po nacinieciu przycisku cancel
     */
    void cancel() {
        // Only a YES answer closes the wizard; the dialog is hidden, "refused" is sent, and it is
        // then disposed. With NO it stays on the same panel.
        int i = KOptionPane.showConfirmDialog(this, lng("Do you want to cancel certificate selection?"),
                lng("Cancel certificate selection"), JOptionPane.YES_NO_OPTION);
        if (i == JOptionPane.YES_OPTION) {
            this.setVisible(false);
            fireRefused();
            dispose();
        }
    }

    /**
     * Medota wywoywana pod nacinieciu przycisku finish
     */
    private void finish() {
        // Each panel's finish runs, in list order, before fireSet, so any setter a panel calls
        // there still counts towards bChanged when fireSet checks it.
        this.setVisible(false);
        for (WizardPanel panel : vPanels) {
            panel.finish();
        }
        fireSet();
        dispose();
    }

    /**
     * Metoda wywolywana po nacisnieciu przycisku Back
     */
    private void backButtonPressed() {
        previousPanel();
    }

    /**
     * Metoda wywolywana po nacisnieciu przycisku Next
     */
    private void nextButtonPressed() {
        nextPanel();
    }

    /**
     * Metoda wywolywana po nacisnieciu przycisku Cancel
     */
    private void cancelButtonPressed() {
        cancel();
    }

    /**
     * Metoda wywolywana po nacisnieciu przycisku Finish
     */
    private void finishButtonPressed() {
        finish();
    }

    /* METODY MANIPULUJACE PANELAMI */
    /**
     * Metoda odpowiedzialna za wyswietlenie panelu z obraze na wizardzie.
     */
    private void viewImagePanel() {
        if (!viewImagePanel) {
            imagePanel.setVisible(true);
            viewImagePanel = true;
        }
    }

    /**
     * Metoda odpowiedzialna za ukrycie panelu z obrazem.
     */
    private void hideImagePanel() {
        if (viewImagePanel) {
            imagePanel.setVisible(false);
            viewImagePanel = false;
        }
    }

    /**
     * Widocznosc panelu i widocznosc przyciskow.
     */
    private void viewButtonPanel(boolean isBack, boolean isNext, boolean isCancel, boolean isFinish) {
        // The button panel is shown only once, but the visibility of each button is applied on
        // every call.
        if (!viewButtonPanel) {
            buttonPanel.setVisible(true);
            viewButtonPanel = true;
        }
        back.setVisible(isBack);
        next.setVisible(isNext);
        cancel.setVisible(isCancel);
        finish.setVisible(isFinish);
    }

    /**
     * Metoda ukrywajaca panel z przyciskami.
     */
    private void hideButtonPanel() {
        if (viewButtonPanel) {
            buttonPanel.setVisible(false);
            viewButtonPanel = false;
        }
    }

    /**
     * Metoda ustawiajaca dostepnosc przyciskow
     */
    private void enableButtons(boolean isBack, boolean isNext, boolean isCancel, boolean isFinish) {
        // Focus goes to Finish if it is enabled, otherwise to Next, otherwise to Cancel; e.g. with
        // Next and Cancel on and Finish off, Next takes focus and Enter advances.
        back.setEnabled(isBack);
        next.setEnabled(isNext);
        cancel.setEnabled(isCancel);
        finish.setEnabled(isFinish);
        if (isFinish) {
            finish.requestFocus(true);
        }
        else if (isNext) {
            next.requestFocus();
        }
        else {
            cancel.requestFocus();
        }
    }

    /**
     * Metoda odpowiedzialna za konfiguracje przyciskow z zewnatrz.
     */
    public void enableBackButton(boolean value) {
        // These overrides last only until the next setWizardViewForPanel call applies the settings
        // of the panel shown then.
        back.setEnabled(value);
    }

    public void enableNextButton(boolean value) {
        next.setEnabled(value);
    }

    public void enableCancelButton(boolean value) {
        cancel.setEnabled(value);
    }

    public void enableFinishButton(boolean value) {
        finish.setEnabled(value);
    }

    public void viewBackButton(boolean value) {
        back.setVisible(value);
    }

    public void viewNextButton(boolean value) {
        next.setVisible(value);
    }

    public void viewCancelButton(boolean value) {
        cancel.setVisible(value);
    }

    public void viewFinishButton(boolean value) {
        finish.setVisible(value);
    }

    /**
     * Metoda pomocnicza, zwracajaca akcje wizarda.
     */
    public ActionListener getBackAction() {
        // Running one of these handlers has the same effect as pressing the matching button.
        return backAction;
    }

    public ActionListener getNextAction() {
        return nextAction;
    }

    public ActionListener getCancelAction() {
        return cancelAction;
    }

    public ActionListener getFinishAction() {
        return finishAction;
    }

    public void addActionListener(ActionListener aListener) {
        // Replaces any previous listener; removeActionListener clears it whatever argument it is
        // given.
        this.listener = aListener;
    }

    public void removeActionListener(ActionListener aListener) {
        this.listener = null;
    }

    public void addCertWizardListener(CertWizardListener listener) {
        // Locks on this, the same monitor that fireChoseKeystore uses to copy the list.
        synchronized (this) {
            if (certWizardListeners == null) {
                certWizardListeners = new ArrayList<CertWizardListener>();
            }
            certWizardListeners.add(listener);
        }
    }

    List<String> fireChoseKeystore(KeyStore keyStore) {
        List<String> result = null;
        List<CertWizardListener> listeners = null;
        // Copies the listeners under the lock and calls them outside it, so a listener can
        // register another one while being notified.
        synchronized (this) {
            if (certWizardListeners != null) {
                listeners = new ArrayList<CertWizardListener>(certWizardListeners);
            }
        }
        if (listeners != null) {
            // All listeners share one event, and the aliases are read from it after every listener
            // has run; the method returns null when no listener is registered.
            CertWizardEvent event = new CertWizardEvent(keyStore);
            for (CertWizardListener certWizardListener : listeners) {
                certWizardListener.choseKeystore(event);
            }
            result = event.getAliases();
        }
        return result;
    }

    /**
     * Metoda wyzwalajaca zdarzenie pnienie certyfikatow w zaleznosci od charakteru operacji.
     */
    protected void fireSet() {
        // Sends "add_certificate" only when some setter has marked a change and a listener is set.
        if (bChanged) {
            if (listener != null) {
                ActionEvent event = new ActionEvent(this, 0,
                        "add_certificate");
                listener.actionPerformed(event);
            }
        }
    }

    protected void fireRefused() {
        // Sent whether or not anything was changed before the cancel.
        if (listener != null) {
            ActionEvent event = new ActionEvent(this, 0,
                    "refused");
            listener.actionPerformed(event);
        }
    }

    /**
     * Metoda docelowa ustawiajaca wygld i widoczosc okna. wywolywana za kadym razem gdy nastepuje zmiana panelu.
     */
    public void setWizardViewForPanel(int iPanelIndex) {
        // Applies, in order, the image choice, the button panel with per-button visibility, then
        // enablement and focus, and calls panelVisible() last so the panel sees the final state.
        WizardPanel panel = vPanels.get(iPanelIndex);
        if (panel.getViewImagePanel()) {
            viewImagePanel();
        }
        else
            hideImagePanel();

        if (panel.getViewButtonPanel()) {
            viewButtonPanel(panel.getViewBackButton(), panel.getViewNextButton(), panel.getViewCancelButton(), panel.getViewFinishButton());
        }
        else
            hideButtonPanel();

        enableButtons(panel.getEnableBackButton(), panel.getEnableNextButton(), panel.getEnableCancelButton(), panel.getEnableFinishButton());

        panel.panelVisible();
    }

    /**
     * Metody pomocnicze do odwolywania sie do danych o certyfikatach
     */
    public CertPaths getCertPaths() {
        return certs;
    }

    public void setCertPaths(CertPaths certs) {
        // Any new certificate paths count as a change for fireSet.
        this.certs = certs;
        bChanged = true;
    }

    public File getLastSelectedFile() {
        return environment.getSelectedKeyStoreFile();
    }

    /**
     * Saves the absolute path under "lastselectedfile", which initLastSelectedFile reads when the
     * next wizard is built; file must not be null because getAbsolutePath is called on it.
     */
    public void setLastSelectedFile(File file) {
        environment.setSelectedKeyStoreFile(file);
        bChanged = true;
        Preferences pr = Preferences.userNodeForPackage(CertificateWizard.class);
        pr.put("lastselectedfile", file.getAbsolutePath());
    }

    public void setCertificateWizardSize(int width, int height) {
        // Both values go to the user Preferences node of this package; WizardComponentAdapter
        // writes them on every resize.
        Preferences pr = Preferences.userNodeForPackage(CertificateWizard.class);
        pr.putInt("wizard.width", width);
        pr.putInt("wizard.height", height);
    }

    public Dimension getCertificateWizardSize() {
        Preferences pr = Preferences.userNodeForPackage(CertificateWizard.class);
        // Falls back to 600x480 when no size has been stored yet.
        return new Dimension(pr.getInt("wizard.width", 600), pr.getInt("wizard.height", 480));
    }

    private class WizardComponentAdapter extends ComponentAdapter {
        @Override
        public void componentResized(ComponentEvent event) {
            if (event.getID() == ComponentEvent.COMPONENT_RESIZED) {
                {
                    // The event source is the dialog itself, so its current width and height are
                    // what get saved.
                    Component component = (Component) event.getSource();
                    int width = component.getWidth();
                    int height = component.getHeight();
                    setCertificateWizardSize(width, height);
                }
            }
        }
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
        bChanged = true;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public boolean isLoadPrivateKey() {
        return environment.isbLoadPrivateKey();
    }

    public void setPass(char[] pass) {
        // Keeps its own copy, so a caller that later clears its array does not clear the stored
        // password; getPass likewise returns a new copy each time.
        this.pass = pass != null ? pass.clone() : null;
        bChanged = true;
    }

    public char[] getPass() {
        return pass != null ? pass.clone() : null;
    }

    public String getAlias() {
        return environment.getSelectedAlias();
    }

    public void setAlias(String alias) {
        environment.setSelectedAlias(alias);
        bChanged = true;
    }

    private void initLastSelectedFile() {
        Preferences pr = Preferences.userNodeForPackage(CertificateWizard.class);
        // Sets the environment's file only when a path was stored; whether that file still exists
        // is not checked.
        String str = pr.get("lastselectedfile", null);
        if (str != null) {
            environment.setSelectedKeyStoreFile(new File(str));
        }
    }

    public static String lng(String property) {
        // Looks up the text under the "CertificateWizard" name; CertificatesListPanel also uses it
        // for its labels.
        return IntlObj.createMessage("CertificateWizard", property);
    }

    public static String lng(String property, Object args) {
        // Same lookup, but the text is formatted with the given arguments through IntlFormat.
        return IntlFormat.createMessage("CertificateWizard", property, args);
    }
}
