package so.kernel.client.elf;

import java.awt.Color;
import java.awt.Font;

import javax.swing.border.Border;

/**
 * The page an elf control sits on: it gives the defaults of its text fields, plain and for each
 * {@link ErrorStatus}. The getters have the names of KVisualPage's.
 */
public interface ElfVisualPage {

    /** @return the font of text fields, or null for the look and feel's */
    Font getDefaultJTextFieldFont();

    Color getDefaultJTextFieldForeground();

    Color getDefaultJTextFieldBackground();

    Border getDefaultJTextFieldBorder();

    boolean getDefaultJTextFieldOpaque();

    Color getDefaultWarningJTextFieldForeground();

    Color getDefaultWarningJTextFieldBackground();

    Border getDefaultWarningJTextFieldBorder();

    boolean getDefaultWarningJTextFieldOpaque();

    Color getDefaultErrorJTextFieldForeground();

    Color getDefaultErrorJTextFieldBackground();

    Border getDefaultErrorJTextFieldBorder();

    boolean getDefaultErrorJTextFieldOpaque();
}
