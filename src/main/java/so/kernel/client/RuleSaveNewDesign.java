/*
 * Saves the designer's layout when the rule is applied. apply returns false in every case.
 */
package so.kernel.client;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

/**
 * Keeps the designer's layout for the page's class when the "Design" operation ends.
 */
public class RuleSaveNewDesign extends Rule {

    private final AbstractDesigner designer;

    public RuleSaveNewDesign(AbstractDesigner designer) {
        this.designer = designer;
    }

    @Override
    public boolean apply(KernelEvent event, Object source) {
        try {
            // An IOException from save is only logged as a warning and does not reach the caller.
            designer.save();
        } catch (IOException ex) {
            Logger.getLogger(RuleSaveNewDesign.class.getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }
}
