package so.swing;

import java.awt.Component;

/**
 * The editing part of a KPopupBox.
 */
public interface PopupEditor {

    Component getEditorComponent();
}
