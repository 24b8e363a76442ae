/*
 * Shows an X.509 certificate chain in three stacked, resizable areas: a tree of the chain, a
 * read-only table of the selected certificate's fields, and a text area with the selected field's
 * full value. setChain rebuilds the tree and selects its deepest node. The tree listener then
 * reads that selection through selectedCertificate and refills the table with showCertificate.
 * Selecting a table row copies its Value cell into the text area.
 */
package so.kernel.client.cert;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Details of a certificate chain: the chain as a tree (root at the top), the fields of the selected
 * certificate, and the full value of the selected field.
 */
public class CertificateChainPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTree chainTree = new JTree(new DefaultMutableTreeNode());
    /**
     * Cells are never editable, so the table only displays what showCertificate adds.
     */
    private final DefaultTableModel fields = new DefaultTableModel(new Object[] {"Field", "Value"}, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable fieldTable = new JTable(fields);
    private final JTextArea valueArea = new JTextArea(4, 30);

    public CertificateChainPanel() {
        setLayout(new BorderLayout());
        chainTree.setRootVisible(false);
        chainTree.setShowsRootHandles(true);
        chainTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Fires on every selection change, including the one setChain makes; with no
                // selection, selectedCertificate is null and the table is cleared.
                showCertificate(selectedCertificate());
            }
        });
        fieldTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fieldTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int row = fieldTable.getSelectedRow();
                // getSelectedRow is -1 when no row is selected, and the area is then blanked.
                valueArea.setText(row >= 0 ? String.valueOf(fields.getValueAt(row, 1)) : "");
                // Moving the caret to the start keeps a long wrapped value scrolled to its
                // beginning.
                valueArea.setCaretPosition(0);
            }
        });
        valueArea.setEditable(false);
        valueArea.setLineWrap(true);
        valueArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        JScrollPane treeScroll = new JScrollPane(chainTree);
        treeScroll.setPreferredSize(new Dimension(300, 90));
        JSplitPane lower = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(fieldTable),
                new JScrollPane(valueArea));
        // The field table gets 70 percent of any extra height and the value area 30.
        lower.setResizeWeight(0.7);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treeScroll, lower);
        // The tree gets a quarter of the extra height; the field and value areas share the rest.
        split.setResizeWeight(0.25);
        add(split, BorderLayout.CENTER);
    }

    public CertificateChainPanel(X509Certificate[] chain) {
        this();
        setChain(chain);
    }

    /** chain[0] is the end certificate, the last element the root; null clears the panel. */
    public void setChain(X509Certificate[] chain) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        DefaultMutableTreeNode node = root;
        if (chain != null) {
            // Walks the array backwards, adding each certificate as the only child of the previous
            // node, so the tree is one path. For {end, intermediate, root} it runs root,
            // intermediate, end, and node finishes on chain[0].
            for (int i = chain.length - 1; i >= 0; i--) {
                DefaultMutableTreeNode child = new DefaultMutableTreeNode(new Entry(chain[i]));
                node.add(child);
                node = child;
            }
        }
        chainTree.setModel(new DefaultTreeModel(root));
        // getRowCount grows as rows expand, so expanding row i reveals row i+1 and the loop opens
        // every level.
        for (int i = 0; i < chainTree.getRowCount(); i++) {
            chainTree.expandRow(i);
        }
        // node has moved off root only when the chain had an element. Selecting the end
        // certificate then fills the table through the tree listener, while a null or empty chain
        // clears it directly.
        if (node != root) {
            TreePath path = new TreePath(node.getPath());
            chainTree.setSelectionPath(path);
            chainTree.scrollPathToVisible(path);
        } else {
            showCertificate(null);
        }
    }

    private X509Certificate selectedCertificate() {
        TreePath path = chainTree.getSelectionPath();
        // The hidden root holds no user object, so both it and an empty selection yield null.
        Object user = path != null ? ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() : null;
        return user instanceof Entry ? ((Entry) user).cert : null;
    }

    private void showCertificate(X509Certificate cert) {
        fields.setRowCount(0);
        valueArea.setText("");
        if (cert == null) {
            return;
        }
        X509CerificateModel model = new X509CerificateModel(cert);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        fields.addRow(new Object[] {"Version", "V" + cert.getVersion()});
        fields.addRow(new Object[] {"Serial number", model.getSerialNumber()});
        fields.addRow(new Object[] {"Signature algorithm", cert.getSigAlgName()});
        fields.addRow(new Object[] {"Issuer", cert.getIssuerX500Principal().getName()});
        fields.addRow(new Object[] {"Valid from", df.format(cert.getNotBefore())});
        fields.addRow(new Object[] {"Valid to", df.format(cert.getNotAfter())});
        fields.addRow(new Object[] {"Subject", cert.getSubjectX500Principal().getName()});
        fields.addRow(new Object[] {"Public key", cert.getPublicKey().getAlgorithm() + " "
                + toHex(cert.getPublicKey().getEncoded())});
        // getBasicConstraints is -1 for a non-CA certificate and otherwise the path length limit,
        // with Integer.MAX_VALUE meaning none; 0 shows as "CA, path length 0".
        fields.addRow(new Object[] {"Basic constraints", cert.getBasicConstraints() < 0 ? "End entity"
                : "CA, path length " + (cert.getBasicConstraints() == Integer.MAX_VALUE ? "unlimited"
                        : String.valueOf(cert.getBasicConstraints()))});
        fields.addRow(new Object[] {"SHA1 fingerprint", model.getSha1Fingerprint()});
        fields.addRow(new Object[] {"MD5 fingerprint", model.getMd5Fingerprint()});
    }

    /**
     * Each byte becomes two lowercase hex digits and a space, and the last space is trimmed:
     * {0x30, 0x82} gives "30 82", and an empty array gives an empty string.
     */
    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x ", b & 0xff));
        }
        return sb.toString().trim();
    }

    /** Tree entry showing the subject's common name (or the whole name when it has none). */
    private static final class Entry {
        final X509Certificate cert;

        Entry(X509Certificate cert) {
            this.cert = cert;
        }

        @Override
        public String toString() {
            // Falls back to the full subject name when DName finds no CN.
            String cn = new DName(cert.getSubjectX500Principal()).get("CN");
            return cn != null ? cn : cert.getSubjectX500Principal().getName();
        }
    }
}
