package so.kernel.client;

import javax.swing.JComponent;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import so.kernel.core.Data;
import so.kernel.core.Document;

/**
 * The window of a document: shows its page (in a BackgroundScrollPane) titled with the
 * document's name. Closing the window destroys the page.
 */
public class VisualDocument extends VisualBinder {

    private static final long serialVersionUID = 1L;
    private final Document document;
    private final VisualPage page;

    public VisualDocument(Document document, VisualPage page) {
        this.document = document;
        this.page = page;
        setTitle(document.getName());
        setResizable(true);
        setClosable(true);
        setMaximizable(true);
        setIconifiable(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        page.setVisualDocument(this);
        if (!page.isPreferredSizeSet()) {
            page.setPreferredSize(pageSize(page));
        }
        setContentPane(new VisualPage.BackgroundScrollPane(page));
        addInternalFrameListener(new InternalFrameAdapter() {

            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                if (!page.isDestroyed()) {
                    page.destroy();
                }
            }
        });
        pack();
    }

    /** The extent of the page's controls, with a margin. */
    private static java.awt.Dimension pageSize(VisualPage page) {
        java.awt.Rectangle r = new java.awt.Rectangle();
        for (java.awt.Component c : page.getComponents()) {
            r = r.union(c.getBounds());
        }
        return new java.awt.Dimension(Math.max(page.getWidth(), r.x + r.width + 10), Math.max(page.getHeight(), r.y + r.height + 10));
    }

    public Document getDocument() {
        return document;
    }

    public VisualPage getPage() {
        return page;
    }

    /**
     * Ends the document's started operation; the window closes unless a rule suspended the end.
     */
    public void endOperation() {
        if (document.endOperation()) {
            dispose();
        }
    }

    /** Attaches help text to data; the controls bound to it show it as their tooltip. */
    public void setHelp(Data data, String text) {
        for (int i = 0; i < page.countFacets(); i++) {
            if (page.getFacet(i).getData() == data && page.getFacet(i).getComponent() instanceof JComponent) {
                ((JComponent) page.getFacet(i).getComponent()).setToolTipText(text);
            }
        }
    }
}
