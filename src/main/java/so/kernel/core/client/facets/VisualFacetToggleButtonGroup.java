/*
 * Binds a button group to a field holding the index of the selected button. The parent gets the
 * group's first button as its component, or null when the group is empty. Each button writes its
 * own index when it becomes selected, and showContent selects a button by index or clears the
 * group. Focus and styling are overridden to cover every button, not just the first.
 */
package so.kernel.core.client.facets;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.border.Border;

import so.kernel.client.KVisualPage;
import so.kernel.core.DataField;

/**
 * Binds a group of toggle buttons to an Integer field: the index of the selected button in the
 * group (null: none). Every button of the group is styled like a check box.
 */
public class VisualFacetToggleButtonGroup extends AbstractVisualFacet<AbstractButton> {

    private final ButtonGroup group;
    private final List<AbstractButton> buttons;

    public VisualFacetToggleButtonGroup(DataField data, ButtonGroup group) {
        // The first button of the group, or null when it has none.
        super(data, group.getElements().hasMoreElements() ? group.getElements().nextElement() : null);
        this.group = group;
        // Button indexes follow the group's order, and the same list is used both to write and to
        // show.
        buttons = Collections.list(group.getElements());
        for (AbstractButton b : buttons) {
            b.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Only selection writes; the deselection of the previous button is ignored, so
                    // one change writes once. Selecting the second button writes Integer 1.
                    if (b.isSelected()) {
                        write(Integer.valueOf(buttons.indexOf(b)));
                    }
                }
            });
            watchFocus(b);
        }
    }

    @Override
    protected void showContent(Object content) {
        // Non-Integer or out-of-range content, such as 3 with three buttons, clears the whole
        // group.
        if (content instanceof Integer && (Integer) content >= 0 && (Integer) content < buttons.size()) {
            buttons.get((Integer) content).setSelected(true);
        } else {
            group.clearSelection();
        }
    }

    @Override
    protected boolean isFocused() {
        // The group counts as focused when any one of its buttons holds focus.
        for (AbstractButton b : buttons) {
            if (b.isFocusOwner()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void applyStyle(Font font, Color fg, Color bg, boolean opaque, Border border) {
        // Each button takes the page's label font, when there is one, and its label foreground,
        // along with the given background and opacity; the border is skipped for buttons the page
        // marks as manually configured.
        KVisualPage p = (KVisualPage) getPage();
        for (AbstractButton b : buttons) {
            if (p.getDefaultJLabelFont() != null) {
                b.setFont(p.getDefaultJLabelFont());
            }
            b.setForeground(p.getDefaultJLabelForeground());
            b.setBackground(bg);
            b.setOpaque(opaque);
            if (!p.getComponentPropertiesManual(b)) {
                b.setBorder(border);
            }
        }
    }
}
