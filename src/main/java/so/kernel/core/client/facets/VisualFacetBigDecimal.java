package so.kernel.core.client.facets;

import javax.swing.JTextField;

import so.kernel.core.DataField;
import so.kernel.core.format.BigDecimalFormat;

/**
 * Binds a text field to a BigDecimal field (the format parses to BigDecimal).
 */
public class VisualFacetBigDecimal<T extends JTextField> extends VisualFacetDecimalNumberFormated<T> {

    public VisualFacetBigDecimal(DataField data, T field, BigDecimalFormat format) {
        super(data, field, format);
    }
}
