package so.swing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import so.swing.model.DefaultSpinBoxModel;

/**
 * A spinner over a DefaultSpinBoxModel: a text editor with up and down buttons (and the arrow
 * keys) that step to the next or previous value; with reiterate set the steps wrap around at the
 * ends. When editable, any text may be typed; getEditor().getItem() returns it.
 */
public class KSpinBox extends JComponent {

    private static final long serialVersionUID = 1L;
    private final ComboBoxEditor editor = new BasicComboBoxEditor();
    private final JButton up = new BasicArrowButton(BasicArrowButton.NORTH);
    private final JButton down = new BasicArrowButton(BasicArrowButton.SOUTH);
    private DefaultSpinBoxModel model = new DefaultSpinBoxModel();
    private boolean reiterate = false;

    public KSpinBox() {
        setLayout(new BorderLayout());
        JTextField field = (JTextField) editor.getEditorComponent();
        field.setBorder(null);
        add(field, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new GridLayout(2, 1));
        buttons.add(up);
        buttons.add(down);
        add(buttons, BorderLayout.EAST);
        setBorder(javax.swing.UIManager.getBorder("TextField.border"));
        up.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                step(1);
            }
        });
        down.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                step(-1);
            }
        });
        field.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    step(1);
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    step(-1);
                }
            }
        });
    }

    public void setModel(DefaultSpinBoxModel model) {
        this.model = model;
        setSelectedIndex(-1);
    }

    public DefaultSpinBoxModel getModel() {
        return model;
    }

    public void setEditable(boolean editable) {
        ((JTextField) editor.getEditorComponent()).setEditable(editable);
    }

    public void setReiterate(boolean reiterate) {
        this.reiterate = reiterate;
    }

    public ComboBoxEditor getEditor() {
        return editor;
    }

    /** Shows the value at index; -1 empties the editor. */
    public void setSelectedIndex(int index) {
        editor.setItem(index < 0 || index >= model.getSize() ? "" : model.getElementAt(index));
    }

    /** The index of the value in the editor, -1 when it is not one of the model's. */
    public int getSelectedIndex() {
        return model.indexOf(editor.getItem());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        up.setEnabled(enabled);
        down.setEnabled(enabled);
    }

    /** Moves by delta; from no valid value, up goes to the first and down to the last. */
    void step(int delta) {
        int size = model.getSize();
        if (!isEnabled() || size == 0) {
            return;
        }
        int i = getSelectedIndex();
        int next = i < 0 ? (delta > 0 ? 0 : size - 1) : i + delta;
        if (next >= size) {
            next = reiterate ? 0 : size - 1;
        } else if (next < 0) {
            next = reiterate ? size - 1 : 0;
        }
        setSelectedIndex(next);
    }
}
