/*
 * Writes the designer's layout to a file set beforehand with setFile, or else to one picked in a
 * save dialog. Subclasses change only write, to export in another form. apply returns false in
 * every case, and an IOException is only logged.
 */
package so.kernel.client;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

/**
 * Writes the designer's layout (AbstractDesigner.export) to a file the user picks.
 */
public class RuleExportDesign extends Rule {

    protected final AbstractDesigner designer;
    private File file;

    public RuleExportDesign(AbstractDesigner designer) {
        this.designer = designer;
    }

    /** A file to write to without asking the user (null: ask). */
    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public boolean apply(KernelEvent event, Object source) {
        // A file set with setFile skips the dialog, and it stays set for later applies.
        File target = file;
        if (target == null) {
            JFileChooser chooser = new JFileChooser();
            // Cancelling or closing the dialog ends apply without writing anything.
            if (chooser.showSaveDialog(designer.getPage()) != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            target = chooser.getSelectedFile();
        }
        try {
            write(target);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }

    /**
     * RuleExportDesignToULA overrides this hook; the dialog and the error handling stay in apply.
     */
    protected void write(File target) throws IOException {
        designer.export(target);
    }
}
