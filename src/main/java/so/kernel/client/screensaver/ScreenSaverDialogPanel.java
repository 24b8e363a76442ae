/*
 * Builds the screen-saver settings panel: an enable checkbox with an activation delay in minutes,
 * a saver chooser, a password checkbox, and a monitor picture holding a live preview and a preview
 * button. guiInit fills the left settings column from DesktopMain's current values and then calls
 * changeSaver. changeSaver rebuilds the preview area and the chosen saver's parameter editor, and
 * it runs again on every new combo selection. Callers read the result through the getters, where a
 * disabled saver comes back as a negative timeout. updateOpaque makes the whole component tree
 * transparent when the parent container is not opaque.
 */
package so.kernel.client.screensaver;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.client.facets.LimitedDocument;
import so.swing.IconResourcer;
import so.swing.KComboBox;
import so.swing.KSpinBox;
import so.swing.model.DefaultSpinBoxModel;

public class ScreenSaverDialogPanel extends JPanel {

	private static final long serialVersionUID = -8117317027778693170L;

	/**
	 * Container repacked after each changeSaver; its opacity also decides whether updateOpaque
	 * does anything.
	 */
	transient Container parent = null;

    transient BorderLayout borderLayout1 = new BorderLayout();

    /**
     * Replaced by a new layered pane on every changeSaver call.
     */
    transient JLayeredPane displayPanel = null;

    transient JLabel jLabel1 = new JLabel();

    /**
     * Live preview inside the monitor image, stopped before a new one replaces it.
     */
    transient ScreenSaverPane backgroundPanel = null;

    transient JButton button = new JButton();

    transient JPanel fixedDialogPanel = new JPanel();

    transient JPanel activateAfterPanel = new JPanel();

    transient JPanel selectScreenSaver = new JPanel();

    transient JComboBox screenSaverComboBox = new KComboBox();

    transient JCheckBox enableScreensaver = new JCheckBox();

    transient KSpinBox activateAfter = new KSpinBox();

    transient JCheckBox enablePassword = new JCheckBox();

    transient JPanel activateGroupPanel = new JPanel();

    transient ImageIcon displayIcon;

    /**
     * The chosen saver's parameter editor, which may be null when the saver has none.
     */
    transient JPanel screenSaverConfigPanel = null;

    /**
     * Starts as the registry's active saver name and tracks the combo through changeSaver. The
     * field initializer runs before the constructor body, so the registry must already have an
     * active saver.
     */
    transient String activeSSRI = ScreenSaverRegistryImpl.instance
            .getActiveScreenSaver().getName();

    /**
     * Spin model with 999 entries where index i holds i + 1, so the allowed delays are 1 to 999
     * minutes.
     */
    transient DefaultSpinBoxModel myKSpinBoxModel = new DefaultSpinBoxModel() {
        public int getSize() {
            return 999;
        }

        public Object getElementAt(int index) {
            return index + 1;
        }

        // Accepts an Integer or any object whose text parses as one: "5" gives index 4, while 0,
        // 1000, "abc" or null give -1.
        public int indexOf(Object anObject) {
            int i = -1;
            if (anObject instanceof Integer) {
                i = (Integer) anObject;
            } else if (anObject != null) {
                try {
                    i = Integer.parseInt(anObject.toString());
                } catch (NumberFormatException e) {
                }
            }
            if (i > 0 && i <= getSize())
                return i - 1;
            return -1;
        }
    };

    /**
     * init must run first, because guiInit ends in changeSaver, which uses the icon loaded by
     * init.
     */
    public ScreenSaverDialogPanel(Container parent) {
        this.parent = parent;

        init();
        guiInit();
    }

    void init() {
        displayIcon = IconResourcer.getIcon("img/display.png");
    }

    /**
     * Keeps both the spin box and its text editor enabled only while the enable checkbox is
     * ticked.
     */
    void testEnableScreensaver() {
        activateAfter.setEnabled(enableScreensaver.isSelected());
        activateAfter.getEditor().getEditorComponent().setEnabled(
                activateAfter.isEnabled());
    }

    /**
     * Hides the panel during the rebuild, stops the old preview, and removes the old editor and
     * display pane before adding new ones. Visibility comes back in a later event after layout.
     */
    void changeSaver(String saverName) {
        this.setVisible(false);

        if (backgroundPanel != null) {
            backgroundPanel.stop();
        }

        if (screenSaverConfigPanel != null) {
            this.remove(screenSaverConfigPanel);
        }
        activeSSRI = saverName;

        if (displayPanel != null) {
            this.remove(displayPanel);
        }
        displayPanel = new JLayeredPane();
        displayPanel.setPreferredSize(new Dimension(253, 220));
        // With no layout manager, each child is placed by its setBounds call.
        displayPanel.setLayout(null);

        jLabel1.setIcon(displayIcon);
        jLabel1.setBounds(4, 1, 253, 220);

        displayPanel.add(jLabel1, Integer.valueOf(1));

        backgroundPanel = new ScreenSaverPane(ScreenSaverRegistryImpl.instance
                .getScreenSaver(activeSSRI));

        // Sits on layer 4 over the screen area of the monitor icon on layer 1. It ends at y = 32 +
        // 128 = 160, above the button at y = 173, so the higher layer does not hide the button.
        backgroundPanel.setBounds(25, 32, 208, 128);

        displayPanel.add(backgroundPanel, Integer.valueOf(4));

        button.setFont(new Font("serif", Font.PLAIN, 11));
        button.setText("preview");
        button.setBorder(null);
        button.setOpaque(false);
        button.setToolTipText(lng("Click here to preview the screen saver."));
        button.setBounds(110, 173, 40, 16);

        // The button is reused for every saver chosen, so the previous listener goes first.
        for (ActionListener listener : button.getActionListeners()) {
            button.removeActionListener(listener);
        }
        // Preview is ignored while curtains are already up, and it uses the password checkbox
        // state at the moment of the click.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (ScreenSaverCurtain.hasCurtainWindow()) {
                    return;
                }
                ScreenSaverCurtain.showCurtain(DesktopMain.sharedInstance(),
                        ScreenSaverRegistryImpl.instance.getScreenSaver(
                                activeSSRI).cloneScreenSaver(),
                        enablePassword.isSelected());
            }
        });

        displayPanel.add(button, Integer.valueOf(2));
        this.add(displayPanel, BorderLayout.AFTER_LINE_ENDS);

        screenSaverConfigPanel = ScreenSaverRegistryImpl.instance
                .getScreenSaver(activeSSRI).getParameterEditor();

        if (screenSaverConfigPanel != null) {
            screenSaverConfigPanel.setBorder(BorderFactory.createEmptyBorder(
                    30, 30, 30, 30));
            this.add(screenSaverConfigPanel, BorderLayout.AFTER_LAST_LINE);
        }

        // Repacks the parent so its size fits the newly added parameter editor.
        if (parent instanceof Window) {
            ((Window) parent).pack();
        } else if (parent instanceof JInternalFrame) {
            ((JInternalFrame) parent).pack();
        } else if (parent != null) {
            parent.doLayout();
        }

        // Deferred to a later event so the invalidate, validate and opacity pass below finish
        // before the panel reappears.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setVisible(true);
            }
        });
        this.invalidate();
        this.validate();
        updateOpaque(this);
        this.doLayout();
    }

    private void guiInit() {

        this.setLayout(borderLayout1);

        fixedDialogPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(lng("Settings")),
                BorderFactory.createEmptyBorder(0, 10, 5, 10)));
        fixedDialogPanel.setLayout(new BoxLayout(fixedDialogPanel,
                BoxLayout.PAGE_AXIS));

        // Empty panels added here and below take space between the groups in the box layouts.
        fixedDialogPanel.add(new JPanel());

        activateGroupPanel.add(new JPanel());
        activateGroupPanel.setBorder(BorderFactory.createLineBorder(
                SystemColor.activeCaptionBorder, 1));
        activateGroupPanel.setLayout(new BoxLayout(activateGroupPanel,
                BoxLayout.PAGE_AXIS));
        activateGroupPanel.setMaximumSize(new Dimension(190, 90));

        enableScreensaver.setText(lng("Enable Screen Saver.")); //$NON-NLS-1$
        enableScreensaver.setToolTipText(lng("Enable Screen Saver."));
        enableScreensaver.setAlignmentX(Component.CENTER_ALIGNMENT);
        // A positive DesktopMain timeout means enabled; the magnitude is the delay in minutes.
        enableScreensaver.setSelected(DesktopMain.screenSaverTimeout > 0);

        enableScreensaver.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                testEnableScreensaver();
            }
        });

        activateGroupPanel.add(enableScreensaver);

        activateAfterPanel.add(Box.createVerticalGlue());
        activateAfterPanel.add(new JLabel(lng("Activate after: ")));

        activateAfter.setPreferredSize(new Dimension(44, 21));
        activateAfter.setModel(myKSpinBoxModel);
        activateAfter.setEditable(true);
        activateAfter.setReiterate(true);

        JTextField field = (JTextField) activateAfter.getEditor()
                .getEditorComponent();

        // The model tops out at 999, so three digits are enough for the editor.
        field.setDocument(new LimitedDocument(3, 0));
        // Maps the stored delay to a model index: a timeout of -10 gives index 9, which shows 10
        // with the checkbox off.
        activateAfter.setSelectedIndex(Math.abs(DesktopMain.screenSaverTimeout) - 1);

        testEnableScreensaver();

        activateAfterPanel.add(activateAfter);

        activateAfterPanel.add(new JLabel(lng("min.") + " ")); //$NON-NLS-1$ //$NON-NLS-2$

        activateGroupPanel.add(activateAfterPanel);

        fixedDialogPanel.add(activateGroupPanel);
        fixedDialogPanel.add(new JPanel());

        fixedDialogPanel.add(new JLabel(lng("Screen Saver: "))); //$NON-NLS-1$

        String saverNames[] = ScreenSaverRegistryImpl.instance
                .getScreenSavers();
        // Items are added before the item listener exists, so the initial selection does not call
        // changeSaver; the call at the end of guiInit does that once. If no name matches, the
        // combo keeps its default selection.
        for (int i = 0; i < saverNames.length; i++) {
            screenSaverComboBox.addItem(saverNames[i]);
            if (saverNames[i].equals(activeSSRI)) {
                screenSaverComboBox.setSelectedIndex(i);
            }
        }
        screenSaverComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A selection change also fires DESELECTED for the old item; only SELECTED
                // rebuilds, so each change rebuilds once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String name = (String) e.getItem();
                    changeSaver(name);
                }
            }
        });
        selectScreenSaver.add(screenSaverComboBox);
        fixedDialogPanel.add(selectScreenSaver);

        enablePassword.setText(lng("Enable password confirmation.")); //$NON-NLS-1$
        enablePassword.setToolTipText(lng("Enable password confirmation."));
        enablePassword.setAlignmentX(Component.CENTER_ALIGNMENT);
        enablePassword.setSelected(DesktopMain.isScreenSaverPassword);
        fixedDialogPanel.add(enablePassword);

        this.add(fixedDialogPanel, BorderLayout.BEFORE_LINE_BEGINS);

        changeSaver(activeSSRI);
    }

    /**
     * Acts only when the parent is not opaque. It clears opacity recursively, including slider
     * label components resized to their preferred size. Combo boxes get a renderer that stays
     * opaque only for the selected row, which keeps the highlight visible.
     */
    private void updateOpaque(Container panel) {
        if (parent != null && !parent.isOpaque()) {
            if (panel instanceof JComponent)
                ((JComponent) panel).setOpaque(false);
            for (int i = 0; i < panel.getComponentCount(); i++) {
                Component c = panel.getComponent(i);
                if (c instanceof JComponent)
                    updateOpaque((JComponent) c);
            }
            if (panel instanceof JSlider) {
                JSlider slider = (JSlider) panel;
                if (slider.getLabelTable() != null) {
                    Enumeration<?> labels = slider.getLabelTable().keys();
                    while (labels.hasMoreElements()) {
                        Object value = slider.getLabelTable().get(
                                labels.nextElement());
                        if (value instanceof JComponent) {
                            JComponent component = (JComponent) value;
                            component.setSize(component.getPreferredSize());
                            updateOpaque(component);
                        }
                    }
                }
            }
            if (panel instanceof JComboBox) {
                JComboBox cb = (JComboBox) panel;
                cb.setRenderer(new BasicComboBoxRenderer() {
                    public Component getListCellRendererComponent(JList list,
                            Object value, int index, boolean isSelected,
                            boolean cellHasFocus) {
                        Component c = super.getListCellRendererComponent(list,
                                value, index, isSelected, cellHasFocus);
                        if (c instanceof JComponent) {
                            ((JComponent) c).setOpaque(isSelected);
                        }
                        return c;

                    }
                });
                Component c = cb.getEditor().getEditorComponent();
                if (c instanceof JComponent) {
                    ((JComponent) c).setOpaque(false);
                }
            }
        }
    }

    public String getActiveSSRI() {
        return activeSSRI;
    }

    public boolean getEnablePassword() {
        return enablePassword.isSelected();
    }

    /**
     * Reads the editor's text rather than the model's selection, so a typed value counts. For
     * example, "15" with the checkbox off returns -15. Text that does not parse, such as an empty
     * field, throws NumberFormatException.
     */
    public int getScreenSaverTimeout() {
        String editorval = activateAfter.getEditor().getItem().toString()
                .trim();
        int i = Integer.parseInt(editorval);
        if (enableScreensaver.isSelected()) {
            return i;
        } else {
            return -i;
        }
    }

    /**
     * Looks up the text in the "Usr" message set through IntlObj.
     */
    public static String lng(String property) {
        return IntlObj.createMessage("Usr", property);
    }

    public JCheckBox getEnableScreenSaverCheckBox() {
        return enableScreensaver;
    }

    public JComboBox getScreenSaverComboBox() {
        return screenSaverComboBox;
    }

    public JCheckBox getEnablePasswordCheckBox() {
        return enablePassword;
    }
}
