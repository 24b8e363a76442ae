package so.kernel.client;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.VisualFacet;
import so.kernel.core.client.facets.AbstractVisualFacet;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.swing.KPanel;

/**
 * A page of a VisualDocument: a panel with absolute positions that keeps the facets binding its
 * controls to the document's data. The first time it is shown it runs initializeGUI,
 * initializeFacets and initializeRules, then takes a layout saved in the designer, and records
 * where its controls are (reinitSize puts them back there).
 */
public abstract class VisualPage extends KPanel {

    private static final long serialVersionUID = 1L;
    protected int logLevel = Integer.getInteger("so.logLevel", 0);
    private final List<VisualFacet<?>> facets = new ArrayList<VisualFacet<?>>();
    private final List<Component> boundComponents = new ArrayList<Component>();
    private final Map<Component, Rectangle> initialBounds = new WeakHashMap<Component, Rectangle>();
    private VisualDocument visualDocument;
    private boolean initialized;
    private boolean destroyed;
    private final FocusAdapter pageFocusListener = new FocusAdapter() {

        @Override
        public void focusGained(FocusEvent e) {
            Component from = e.getOppositeComponent();
            if (from == null || !SwingUtilities.isDescendingFrom(from, VisualPage.this)) {
                pageFocused();
            }
        }
    };

    public VisualPage() {
        KVisualPage.initPools();
    }

    public VisualFacet<?> getFacet(int index) {
        return facets.get(index);
    }

    public int countFacets() {
        return facets.size();
    }

    /** Registers a facet: it takes the page's styles and shows its data. */
    public void addVisualFacet(VisualFacet<?> facet) {
        facets.add(facet);
        if (facet instanceof AbstractVisualFacet) {
            ((AbstractVisualFacet<?>) facet).setPage(this);
        }
        if (facet.getComponent() instanceof Component) {
            addComponent((Component) facet.getComponent());
        }
    }

    /** Registers a bound control (beside a facet's own); focus entering it focuses the page. */
    public void addComponent(Component c) {
        if (!boundComponents.contains(c)) {
            boundComponents.add(c);
            c.addFocusListener(pageFocusListener);
        }
    }

    public DataField findDataField(Object name) {
        Data d = findData(String.valueOf(name));
        return d instanceof DataField ? (DataField) d : null;
    }

    /**
     * The data of that name: first in the current DataSet, then among the document's DataSets
     * ("set" or "set.field").
     */
    public Data findData(String name) {
        DataSet current = getCurrentDataSet();
        Data d = current == null ? null : current.get(name);
        Document doc = getDocument();
        if (d == null && doc != null) {
            int dot = name.indexOf('.');
            DataSet ds = doc.getDataSet(dot < 0 ? name : name.substring(0, dot));
            d = ds == null || dot < 0 ? ds : ds.get(name.substring(dot + 1));
        }
        return d;
    }

    public Document getDocument() {
        return visualDocument == null ? null : visualDocument.getDocument();
    }

    public VisualDocument getVisualDocument() {
        return visualDocument;
    }

    void setVisualDocument(VisualDocument visualDocument) {
        this.visualDocument = visualDocument;
    }

    /** The document's first DataSet; null when there is none. */
    public DataSet getCurrentDataSet() {
        if (getDocument() != null && !getDocument().getDataSets().isEmpty()) {
            return getDocument().getDataSets().get(0);
        }
        return null;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        initialize();
    }

    /** Runs the init phases once (done by itself when the page is first shown). */
    public void initialize() {
        if (initialized || destroyed) {
            return;
        }
        initialized = true;
        initializeGUI();
        if (this instanceof KVisualPage) {
            AbstractDesigner.applySavedDesign((KVisualPage) this);
        }
        recordBounds();
        initializeFacets();
        initializeRules();
    }

    private void recordBounds() {
        initialBounds.clear();
        for (Component c : getComponents()) {
            initialBounds.put(c, c.getBounds());
        }
    }

    /** Rebuilds the page after a language change: layout back to where it was, then intermediateReinit. */
    public void reinit() {
        reinitSize();
        intermediateReinit();
        revalidate();
        repaint();
    }

    /** Puts every control recorded at the first show back to its place (before a mirroring). */
    public void reinitSize() {
        for (Component c : getComponents()) {
            Rectangle r = initialBounds.get(c);
            if (r != null) {
                c.setBounds(r);
            }
        }
    }

    /** The designer moved a control: its new place is where reinitSize puts it. */
    void boundsChanged(Component c) {
        if (initialBounds.containsKey(c)) {
            initialBounds.put(c, c.getBounds());
        }
    }

    /** Hook run by reinit between restoring the layout and repainting. */
    public void intermediateReinit() {
    }

    /** The scroll pane of the document window around this page, or null. */
    public BackgroundScrollPane getBackgroundScrollPane() {
        Component p = getParent() == null ? null : getParent().getParent();
        return p instanceof BackgroundScrollPane ? (BackgroundScrollPane) p : null;
    }

    /** Adds entries for the mouse position to a context popup (see KVisualPage). */
    public void composePopupMenu(MouseEvent event, JPopupMenu popupMenu) {
    }

    public void decomposePopupMenu(JPopupMenu popupMenu) {
    }

    protected void initializeGUI() {
    }

    protected void initializeFacets() {
    }

    protected void initializeRules() {
    }

    /** Unbinds every facet; the page is not used again. */
    protected void destroy() {
        destroyed = true;
        for (VisualFacet<?> f : facets) {
            if (f instanceof AbstractVisualFacet) {
                ((AbstractVisualFacet<?>) f).dispose();
            }
        }
        for (Component c : boundComponents) {
            c.removeFocusListener(pageFocusListener);
        }
        facets.clear();
        boundComponents.clear();
        if (this instanceof so.i18n.MultiLinguisticListener) {
            Resources.removeMultiLinguisticListener((so.i18n.MultiLinguisticListener) this);
        }
    }

    /** Called when the focus enters the page from outside. */
    protected void pageFocused() {
        if (visualDocument != null && !visualDocument.isSelected()) {
            try {
                visualDocument.setSelected(true);
            } catch (java.beans.PropertyVetoException ex) {
                // the window refused: it stays as it is
            }
        }
    }

    /** Writes the page's size; loadDesktop reads it back. */
    public void saveDesktop(DesktopOutputStream out) throws IOException {
        out.writeObject(getSize());
    }

    public void loadDesktop(DesktopInputStream in) throws IOException, ClassNotFoundException {
        setSize((Dimension) in.readObject());
    }

    /**
     * The scroll pane a document window shows its page in; correctViewport scrolls it to the
     * start edge of the page's orientation (the right edge for right-to-left).
     */
    public static class BackgroundScrollPane extends javax.swing.JScrollPane {

        private static final long serialVersionUID = 1L;

        public BackgroundScrollPane(Component view) {
            super(view);
        }

        public void correctViewport() {
            Component view = getViewport().getView();
            if (view == null) {
                return;
            }
            boolean rtl = !ComponentOrientation.getOrientation(DesktopMain.currentLocale() == null
                    ? getLocale() : DesktopMain.currentLocale()).isLeftToRight();
            int x = rtl ? Math.max(0, view.getWidth() - getViewport().getWidth()) : 0;
            getViewport().setViewPosition(new Point(x, 0));
        }
    }
}
