/*
 * Builds the General tab of a certificate view as three titled sections stacked vertically:
 * subject, issuer and validity dates. Each section fills an HTML table template through
 * MessageFormat with values read from the owning CertificatePanel, and shows the result in a
 * JLabel. Name values are HTML-escaped before they are formatted.
 */
package so.kernel.client.notary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

import so.i18n.IntlObj;
import so.swing.IconResourcer;
import so.swing.KPanel;
import so.swing.KTitleStripe;

public class CertificatePanelGeneral extends KPanel {

    private static final long serialVersionUID = -4772161480210084703L;
    //Main panel for getting data
    CertificatePanel mainPanel = null;

    /**
     * Creates the general information tab for the given certificate panel.
     */
    public CertificatePanelGeneral(CertificatePanel panel) {
        // mainPanel must be set before initPanel, which reads every value from it.
        mainPanel = panel;

        initPanel();
    }

    /**
     * Init main panel
     */
    private void initPanel() {
        super.setLayout(new BorderLayout());
        super.setBorder(BorderFactory.createLoweredBevelBorder());

        super.setBackgroundImage(IconResourcer.getIcon("img/BG_System.gif"), IMAGE_TILED);
        // Not opaque, so the tiled background image is what shows behind the children.
        super.setOpaque(false);

        KPanel topPanel = new KPanel();
        // A vertical stack in which 5x5 rigid areas separate the stripes and labels.
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.setOpaque(false);

        // Positions map to placeholders {0} to {4} below: items 0 to 3 of the subject name, then
        // the grouped serial number. Name values are escaped, so they show as plain text.
        Object args[] = new Object[]{
            escapeHtml(mainPanel.getIssuedTo(0)),
            escapeHtml(mainPanel.getIssuedTo(1)),
            escapeHtml(mainPanel.getIssuedTo(2)),
            escapeHtml(mainPanel.getIssuedTo(3)),
            mainPanel.getSerialNumber()
        };

        topPanel.add(Box.createRigidArea(new Dimension(5, 5)));

        KTitleStripe issueToTitle = initTitleStripe(lng("Issued to:"));
        issueToTitle.setAlignmentX(0.5f);
        topPanel.add(issueToTitle);

        topPanel.add(Box.createRigidArea(new Dimension(5, 5)));

        StringBuilder labelStr = new StringBuilder();
        labelStr.append("<html><body><table>");
        // MessageFormat parses only the template. A single quote added to it would have to be
        // doubled, while the substituted arguments are inserted as they are.
        labelStr.append("<tr><td width=150 style=\"font-weight:normal;\"><font size=2>Common Name (CN)</font></td><td style=\"font-weight:normal;\"><font size=2>{0}</font></td></tr>");
        labelStr.append("<tr><td style=\"font-weight:normal;\"><font size=2>Organization (O)</font></td><td style=\"font-weight:normal;\"><font size=2>{1}</font></td></tr>");
        labelStr.append("<tr><td style=\"font-weight:normal;\"><font size=2>Organizational Unit (OU)</font></td><td style=\"font-weight:normal;\"><font size=2>{2}</font></td></tr>");
        labelStr.append("<tr><td style=\"font-weight:normal;\"><font size=2>Country (C)</font></td><td style=\"font-weight:normal;\"><font size=2>{3}</font></td></tr>");
        labelStr.append("<tr><td style=\"font-weight:normal;\"><font size=2>Serial Number</font></td><td style=\"font-weight:normal;\"><font size=2>{4}</font></td></tr>");
        labelStr.append("</table></body></html>");

        MessageFormat formater = new MessageFormat(labelStr.toString());
        // The serial number is not escaped; processString output holds only hex digits and spaces.
        String msg = formater.format(args);

        // JLabel renders the text as HTML only when it starts with "<html>", so trim keeps any
        // leading whitespace from breaking that.
        JLabel labelIssueTo = new JLabel(msg.trim());
        labelIssueTo.setAlignmentX(0.5f);
        topPanel.add(labelIssueTo);

        topPanel.add(Box.createRigidArea(new Dimension(5, 5)));

        KTitleStripe issueByTitle = initTitleStripe(lng("Issued by:"));
        issueByTitle.setAlignmentX(0.5f);
        topPanel.add(issueByTitle);

        topPanel.add(Box.createRigidArea(new Dimension(5, 5)));

        args = new Object[]{
            escapeHtml(mainPanel.getIssuedBy(0)),
            escapeHtml(mainPanel.getIssuedBy(1)),
            escapeHtml(mainPanel.getIssuedBy(2)),
            escapeHtml(mainPanel.getIssuedBy(3))
        };

        // Clears the builder so the issuer template does not follow the subject one.
        labelStr.setLength(0);
        // Only this table sets a font family in its body style.
        labelStr.append("<html><body style=\"font-family: Dialog,sans-serif;\"><table>");
        labelStr.append("<tr><td width=150 style=\"font-weight:normal;\"><font size=2>Common Name (CN)</font></td><td style=\"font-weight:normal;\"><font size=2>{0}</font></td></tr>");
        labelStr.append("<tr><td style=\"font-weight:normal;\"><font size=2>Organization (O)</font></td><td style=\"font-weight:normal;\"><font size=2>{1}</font></td></tr>");
        labelStr.append("<tr><td style=\"font-weight:normal;\"><font size=2>Organizational Unit (OU)</font></td><td style=\"font-weight:normal;\"><font size=2>{2}</font></td></tr>");
        labelStr.append("<tr><td style=\"font-weight:normal;\"><font size=2>Country (C)</font></td><td style=\"font-weight:normal;\"><font size=2>{3}</font></td></tr>");
        labelStr.append("</table></body></html>");

        formater = new MessageFormat(labelStr.toString());
        msg = formater.format(args);

        JLabel labelIssueBy = new JLabel(msg.trim());
        labelIssueBy.setAlignmentX(0.5f);
        topPanel.add(labelIssueBy);

        topPanel.add(Box.createRigidArea(new Dimension(5, 5)));

        KTitleStripe validityTitle = initTitleStripe(lng("Validity:"));
        validityTitle.setAlignmentX(0.5f);
        topPanel.add(validityTitle);

        topPanel.add(Box.createRigidArea(new Dimension(5, 5)));

        args = new Object[]{
            mainPanel.getValidFrom(),
            mainPanel.getValidTo()
        };

        labelStr.setLength(0);
        labelStr.append("<html><body><table>");

        // {0,date,long} formats each Date in the long date style of the default locale used by
        // MessageFormat.
        labelStr.append("<tr><td width=150 style=\"font-weight:normal;\"><font size=2>Issued on</font></td><td style=\"font-weight:normal;\"><font size=2>{0,date,long}</font></td></tr>");
        labelStr.append("<tr><td style=\"font-weight:normal;\"><font size=2>Expires on</font></td><td style=\"font-weight:normal;\"><font size=2>{1,date,long}</font></td></tr>");
        labelStr.append("</table></body></html>");

        formater = new MessageFormat(labelStr.toString());
        msg = formater.format(args);

        JLabel labelValidity = new JLabel(msg.trim());
        labelValidity.setAlignmentX(0.5f);
        topPanel.add(labelValidity);

        // NORTH gives the stack its preferred height at the top of the tab.
        this.add(topPanel, BorderLayout.NORTH);
    }

    private KTitleStripe initTitleStripe(String title) {
        JLabel label = new JLabel(title);
        label.setForeground(Color.WHITE);
        KTitleStripe titleStripe = new KTitleStripe(label, new Insets(5, 0, 5, 0));
        titleStripe.setForeground(Color.WHITE);
        // The plain background is fully transparent. The gradient colors run from the same blue at
        // alpha 255 to alpha 0.
        titleStripe.setBackground(new Color(106, 130, 165, 0));
        titleStripe.setOpaque(true);
        titleStripe.setFont(new Font("Arial", Font.BOLD, 12));
        titleStripe.setBorder(BorderFactory.createEmptyBorder());
        titleStripe.setBackgroundGradientFilter(0, 0,
            new Color(106, 130, 165, 255), 0,
            100, new Color(106, 130, 165, 0),
            1);

        return titleStripe;
    }

    /**
     * Gets localized message by key. The message located in Notary resource
     * bundle.
     *
     * @param msg message key
     * @return message
     */
    private static String lng(String msg) {
        return IntlObj.createMessage("Notary", msg);
    }

    /**
     * Replaces the characters that HTML reads as markup with their entities, so the label shows
     * the value as it is.
     */
    private static String escapeHtml(String s) {
        // '&' is replaced first so that the entities added later are not escaped again. Example:
        // "A&B<C" becomes "A&amp;B&lt;C".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
