package so.kernel.client.elf;

import javax.swing.text.JTextComponent;

/**
 * A control of an elf page: it follows the page's scale, defaults, status and enabled state.
 */
public interface ElfRenderable {

    /** @param newScale the font scale in percent */
    void setNewScale(int newScale);

    /** @param page the page whose defaults the control takes, may be null */
    void setNewElfVisualPage(ElfVisualPage page);

    void updateProperties(ErrorStatus status, boolean focused, boolean editable);

    /** @return the component that holds the control's text */
    JTextComponent getTextComponent();

    void elfSetEnabled(boolean enabled);
}
