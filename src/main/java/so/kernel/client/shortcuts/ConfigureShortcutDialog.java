/*
 * Records the key combination pressed for one operation. The text field is not editable and
 * catches key presses. Each press writes the key code and modifiers into a working copy of the
 * shortcut and shows its text. The OK and Cancel buttons store the chosen option and hide the
 * dialog. Each showing starts again from a fresh copy of the given shortcut, so the caller reads
 * getOption and getOperationKeyShortcut after setVisible(true) returns.
 */
package so.kernel.client.shortcuts;

import static so.kernel.client.DesktopMain.lng;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that records the key combination pressed for an operation. getOption() is 1 after
 * OK and 2 after Cancel (or closing the window). The given shortcut is left as it is; the
 * combination recorded is a copy of it, returned by getOperationKeyShortcut().
 */
public class ConfigureShortcutDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private final OperationKeyShortcut original;
    private OperationKeyShortcut shortcut;
    private final JTextField field = new JTextField(20);
    /**
     * Starts as Cancel, so closing the window without OK counts as cancelled.
     */
    private int option = 2;

    public ConfigureShortcutDialog(Window owner, OperationKeyShortcut shortcut) {
        super(owner, lng("Key shortcut"), ModalityType.APPLICATION_MODAL);
        this.original = shortcut;
        this.shortcut = shortcut.cloneOperationKeyShortcut();
        // The dialog is hidden on close, not disposed, so it can be shown again and setVisible's
        // reset runs each time.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        field.setEditable(false);
        // Without this, Tab and Shift+Tab would move focus instead of being recorded as a
        // combination.
        field.setFocusTraversalKeysEnabled(false);
        field.setText(shortcut.toString());
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                // A press of a modifier key alone records key 0, so the text shows only the
                // modifiers, e.g. "Ctrl+Shift".
                boolean modifierKey = code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL
                        || code == KeyEvent.VK_ALT || code == KeyEvent.VK_META || code == KeyEvent.VK_ALT_GRAPH;
                ConfigureShortcutDialog.this.shortcut.setKey(modifierKey ? 0 : code);
                ConfigureShortcutDialog.this.shortcut.setModifiers(e.getModifiersEx());
                field.setText(ConfigureShortcutDialog.this.shortcut.toString());
                // Consuming the event stops the press from reaching other listeners while a
                // combination is recorded.
                e.consume();
            }
        });

        JButton ok = new JButton(lng("OK"));
        ok.setName("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(1);
            }
        });
        JButton cancel = new JButton(lng("Cancel"));
        cancel.setName("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(2);
            }
        });

        JPanel center = new JPanel(new BorderLayout(0, 5));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        center.add(new JLabel(lng("Press the key combination for") + " " + shortcut.getOperationName()), BorderLayout.NORTH);
        center.add(field, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Each showing starts from the given combination, as cancelled until OK is pressed. */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            option = 2;
            // Drops whatever an earlier showing recorded.
            shortcut = original.cloneOperationKeyShortcut();
            field.setText(shortcut.toString());
            // Puts focus on the field so the first key press is caught by its listener.
            field.requestFocusInWindow();
        }
        // For this application-modal dialog, showing blocks until close hides it again.
        super.setVisible(visible);
    }

    private void close(int option) {
        // Set before hiding, so the value is in place when the blocked setVisible(true) returns to
        // the caller.
        this.option = option;
        setVisible(false);
    }

    public int getOption() {
        return option;
    }

    public OperationKeyShortcut getOperationKeyShortcut() {
        return shortcut;
    }
}
