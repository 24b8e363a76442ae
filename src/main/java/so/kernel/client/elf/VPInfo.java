package so.kernel.client.elf;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * How a control renders in one {@link ErrorStatus}: colours, border and opacity, read from the
 * defaults of the control's page. Without a page, the look and feel's text field colours and border
 * are used, with a red (error) or yellow (warning) background.
 */
public class VPInfo {

    private static final VPInfo NONE = new VPInfo(ErrorStatus.NONE);
    private static final VPInfo WARNING = new VPInfo(ErrorStatus.WARNING);
    private static final VPInfo ERROR = new VPInfo(ErrorStatus.ERROR);

    private final ErrorStatus status;

    private VPInfo(ErrorStatus status) {
        this.status = status;
    }

    /**
     * @param text true for a text control; pages have defaults for text fields only
     * @param status the status to render, null for none
     * @return the rendering info of a text control in that status
     */
    public static VPInfo getTextVPInfo(boolean text, ErrorStatus status) {
        if (status == ErrorStatus.ERROR) {
            return ERROR;
        }
        return (status == ErrorStatus.WARNING) ? WARNING : NONE;
    }

    public Color getBackground(ElfVisualPage page) {
        if (page == null) {
            switch (status) {
            case ERROR:
                return new Color(0xff9f9f);
            case WARNING:
                return new Color(0xffff99);
            default:
                return UIManager.getColor("TextField.background");
            }
        }
        switch (status) {
        case ERROR:
            return page.getDefaultErrorJTextFieldBackground();
        case WARNING:
            return page.getDefaultWarningJTextFieldBackground();
        default:
            return page.getDefaultJTextFieldBackground();
        }
    }

    public Color getForeground(ElfVisualPage page) {
        if (page == null) {
            return UIManager.getColor("TextField.foreground");
        }
        switch (status) {
        case ERROR:
            return page.getDefaultErrorJTextFieldForeground();
        case WARNING:
            return page.getDefaultWarningJTextFieldForeground();
        default:
            return page.getDefaultJTextFieldForeground();
        }
    }

    public Border getBorder(ElfVisualPage page) {
        if (page == null) {
            return UIManager.getBorder("TextField.border");
        }
        switch (status) {
        case ERROR:
            return page.getDefaultErrorJTextFieldBorder();
        case WARNING:
            return page.getDefaultWarningJTextFieldBorder();
        default:
            return page.getDefaultJTextFieldBorder();
        }
    }

    public boolean isOpaque(ElfVisualPage page) {
        if (page == null) {
            return true;
        }
        switch (status) {
        case ERROR:
            return page.getDefaultErrorJTextFieldOpaque();
        case WARNING:
            return page.getDefaultWarningJTextFieldOpaque();
        default:
            return page.getDefaultJTextFieldOpaque();
        }
    }
}
