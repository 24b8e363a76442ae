package so.kernel.core.client.facets;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.border.Border;

import so.kernel.core.DataField;
import so.swing.KImageViewer;

/**
 * Binds an image viewer to a field holding the image file's bytes; an image the user picks in
 * the viewer is written back. The viewer stays opaque and keeps its font.
 */
public class VisualFacetKImageViewer extends AbstractVisualFacet<KImageViewer> {

    public VisualFacetKImageViewer(DataField data, KImageViewer viewer) {
        super(data, viewer);
        viewer.addPropertyChangeListener("imageBytes", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                write(viewer.getImageBytes());
            }
        });
    }

    @Override
    protected void showContent(Object content) {
        component.setImageBytes(content instanceof byte[] ? (byte[]) content : null);
    }

    @Override
    protected void applyStyle(Font font, Color fg, Color bg, boolean opaque, Border border) {
        super.applyStyle(null, fg, bg, true, border);
    }
}
