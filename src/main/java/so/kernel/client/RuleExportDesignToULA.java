package so.kernel.client;

import java.io.File;
import java.io.IOException;

/**
 * Writes the designer's layout (AbstractDesigner.exportToULA) to a file the user picks.
 */
public class RuleExportDesignToULA extends RuleExportDesign {

    public RuleExportDesignToULA(AbstractDesigner designer) {
        super(designer);
    }

    @Override
    protected void write(File target) throws IOException {
        designer.exportToULA(target);
    }
}
