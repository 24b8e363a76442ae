package so.kernel.core.client.facets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import so.kernel.client.KVisualPage;
import so.kernel.client.VisualPage;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.VisualFacet;

/**
 * Binds a control to a piece of data both ways: the data's content is shown in the control
 * (showContent) whenever it changes, and what the user enters is written back (write). Once on a
 * KVisualPage, the control takes the page's default font, colours and border for the data's
 * state (normal, error, warning), focused or not.
 */
public abstract class AbstractVisualFacet<T> implements VisualFacet<T> {

    protected final Data data;
    protected final T component;
    private VisualPage page;
    /** True while the facet itself changes the data or the control, so it does not hear itself. */
    protected boolean updating;
    private final PropertyChangeListener dataListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            if ("state".equals(evt.getPropertyName())) {
                onEdt(new Runnable() {
                    public void run() {
                        updateComponentProperties();
                    }
                });
            } else if (!updating) {
                onEdt(new Runnable() {
                    public void run() {
                        updateComponent();
                    }
                });
            }
        }
    };

    protected AbstractVisualFacet(Data data, T component) {
        this.data = data;
        this.component = component;
        if (data != null) {
            data.addPropertyChangeListener(dataListener);
        }
    }

    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /** Listens to the focus of the control the user types in; call once the control is known. */
    protected void watchFocus(Component c) {
        c.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                updateComponentProperties();
            }

            @Override
            public void focusLost(FocusEvent e) {
                updateComponentProperties();
                updateComponent();
            }
        });
    }

    public T getComponent() {
        return component;
    }

    public Data getData() {
        return data;
    }

    public VisualPage getPage() {
        return page;
    }

    /** Called by the page the facet is added to. */
    public void setPage(VisualPage page) {
        this.page = page;
        updateComponentProperties();
        updateComponent();
    }

    /** Stops listening to the data. */
    public void dispose() {
        if (data != null) {
            data.removePropertyChangeListener(dataListener);
        }
    }

    public void updateComponent() {
        updating = true;
        try {
            showContent(data == null ? null : data.getContent());
        } finally {
            updating = false;
        }
    }

    /** Shows the content in the control. */
    protected abstract void showContent(Object content);

    /** Writes a value the user entered to the data; false when the data refused it. */
    protected boolean write(Object value) {
        if (updating || !(data instanceof DataField)) {
            return false;
        }
        updating = true;
        try {
            return ((DataField) data).tryToSetContent(value);
        } finally {
            updating = false;
        }
    }

    /** Marks the data as in error (text that can't be read) or back to normal. */
    protected void setError(boolean error) {
        if (data != null) {
            int state = error ? Data.STATE_ERROR : (data.getState() == Data.STATE_ERROR ? Data.STATE_NORMAL : data.getState());
            if (state != data.getState()) {
                data.setState(state);
            }
        }
    }

    /** The component the page's styles go to. */
    protected JComponent getStyledComponent() {
        return (JComponent) component;
    }

    protected boolean isFocused() {
        JComponent c = getStyledComponent();
        Component owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return owner != null && (owner == c || SwingUtilities.isDescendingFrom(owner, c));
    }

    public void updateComponentProperties() {
        if (!(page instanceof KVisualPage)) {
            return;
        }
        KVisualPage p = (KVisualPage) page;
        int state = data == null ? Data.STATE_NORMAL : data.getState();
        boolean f = isFocused();
        if (state == Data.STATE_ERROR) {
            applyStyle(p.getDefaultJTextFieldFont(),
                    f ? p.getDefaultFocusedErrorJTextFieldForeground() : p.getDefaultErrorJTextFieldForeground(),
                    f ? p.getDefaultFocusedErrorJTextFieldBackground() : p.getDefaultErrorJTextFieldBackground(),
                    f ? p.getDefaultFocusedErrorJTextFieldOpaque() : p.getDefaultErrorJTextFieldOpaque(),
                    f ? p.getDefaultFocusedErrorJTextFieldBorder() : p.getDefaultErrorJTextFieldBorder());
        } else if (state == Data.STATE_WARNING) {
            applyStyle(p.getDefaultJTextFieldFont(),
                    f ? p.getDefaultFocusedWarningJTextFieldForeground() : p.getDefaultWarningJTextFieldForeground(),
                    f ? p.getDefaultFocusedWarningJTextFieldBackground() : p.getDefaultWarningJTextFieldBackground(),
                    f ? p.getDefaultFocusedWarningJTextFieldOpaque() : p.getDefaultWarningJTextFieldOpaque(),
                    f ? p.getDefaultFocusedWarningJTextFieldBorder() : p.getDefaultWarningJTextFieldBorder());
        } else {
            applyStyle(p.getDefaultJTextFieldFont(),
                    f ? p.getDefaultFocusedJTextFieldForeground() : p.getDefaultJTextFieldForeground(),
                    f ? p.getDefaultFocusedJTextFieldBackground() : p.getDefaultJTextFieldBackground(),
                    f ? p.getDefaultFocusedJTextFieldOpaque() : p.getDefaultJTextFieldOpaque(),
                    f ? p.getDefaultFocusedJTextFieldBorder() : p.getDefaultJTextFieldBorder());
        }
    }

    /**
     * Puts the style on the styled component. A border chosen by hand in the designer is kept; a
     * null font keeps the control's font.
     */
    protected void applyStyle(Font font, Color fg, Color bg, boolean opaque, Border border) {
        JComponent c = getStyledComponent();
        if (font != null) {
            c.setFont(font);
        }
        c.setForeground(fg);
        c.setBackground(bg);
        c.setOpaque(opaque);
        if (!((KVisualPage) page).getComponentPropertiesManual(c)) {
            c.setBorder(border);
        }
    }
}
