package so.kernel.client;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The page designer of the "Design" operation, listening to the page's controls: dragging a
 * control moves it, the right button opens the page's popup menu, where the designer offers
 * KVisualPage.borderNames for the control under the mouse (a border so chosen is marked as set by
 * hand). The layout is kept per page class in a file of the design directory (system property
 * so.designDir, default ~/.so-kernel/designs): one line per page control,
 * {@code index=x,y,width,height[,borderIndex]}; the page opens with it next time.
 */
public abstract class AbstractDesigner implements MouseListener, MouseMotionListener {

    protected final KVisualPage page;
    private final List<JMenuItem> added = new ArrayList<JMenuItem>();
    private Component dragged;
    private Point dragStart;
    private Point dragOrigin;

    protected AbstractDesigner(KVisualPage page) {
        this.page = page;
    }

    public static AbstractDesigner createDesigner(KVisualPage page) {
        return new AbstractDesigner(page) {
        };
    }

    public KVisualPage getPage() {
        return page;
    }

    /** The page's own child that holds c (c itself, or e.g. the scroll pane around a text area). */
    protected Component pageChild(Component c) {
        while (c != null && c.getParent() != page) {
            c = c.getParent();
        }
        return c;
    }

    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        } else if (SwingUtilities.isLeftMouseButton(e)) {
            dragged = pageChild(e.getComponent());
            dragStart = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), page);
            dragOrigin = dragged == null ? null : dragged.getLocation();
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (dragged != null) {
            Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), page);
            dragged.setLocation(dragOrigin.x + p.x - dragStart.x, dragOrigin.y + p.y - dragStart.y);
            page.repaint();
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        } else if (dragged != null) {
            page.boundsChanged(dragged);
            dragged = null;
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    /** Shows the page's popup menu at the mouse; it is emptied again when it closes. */
    protected void showPopup(MouseEvent e) {
        final JPopupMenu popup = new JPopupMenu();
        page.composePopupMenu(e, popup);
        popup.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        page.decomposePopupMenu(popup);
                    }
                });
            }

            public void popupMenuCanceled(PopupMenuEvent ev) {
            }
        });
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    /** Adds the border menu for the control under the mouse. */
    public void composePopupMenu(MouseEvent event, JPopupMenu popupMenu) {
        final Component target = pageChild(event.getComponent());
        if (!(target instanceof JComponent)) {
            return;
        }
        JMenu menu = new JMenu("Border");
        for (int i = 0; i < KVisualPage.borderNames.size(); i++) {
            final int index = i;
            JMenuItem item = new JMenuItem(KVisualPage.borderNames.get(i));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setBorder((JComponent) target, index);
                }
            });
            menu.add(item);
        }
        popupMenu.add(menu);
        added.add(menu);
    }

    public void decomposePopupMenu(JPopupMenu popupMenu) {
        for (JMenuItem item : added) {
            popupMenu.remove(item);
        }
        added.clear();
    }

    /** Gives the control the border of that index in KVisualPage.borders, marked as set by hand. */
    public void setBorder(JComponent c, int borderIndex) {
        c.setBorder(KVisualPage.borders.get(borderIndex));
        page.setComponentPropertiesManual(c, true);
    }

    /** The page's current layout in the design file's form. */
    public Properties getDesign() {
        Properties p = new Properties();
        for (int i = 0; i < page.getComponentCount(); i++) {
            Component c = page.getComponent(i);
            Rectangle r = c.getBounds();
            String v = r.x + "," + r.y + "," + r.width + "," + r.height;
            if (c instanceof JComponent && page.getComponentPropertiesManual(c)) {
                v += "," + KVisualPage.borders.indexOf(((JComponent) c).getBorder());
            }
            p.setProperty(String.valueOf(i), v);
        }
        return p;
    }

    static File designFile(Class<?> pageClass) {
        String dir = System.getProperty("so.designDir", System.getProperty("user.home") + File.separator + ".so-kernel"
                + File.separator + "designs");
        return new File(dir, pageClass.getName() + ".properties");
    }

    /** Keeps the layout for the page's class. */
    public void save() throws IOException {
        export(designFile(page.getClass()));
    }

    /** Writes the layout to the file, in the design file's form. */
    public void export(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            getDesign().store(out, page.getClass().getName());
        }
    }

    /** Writes the layout as a table: index, control class, x, y, width, height, border name. */
    public void exportToULA(File file) throws IOException {
        try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
            w.println("# " + page.getClass().getName());
            for (int i = 0; i < page.getComponentCount(); i++) {
                Component c = page.getComponent(i);
                Rectangle r = c.getBounds();
                int b = c instanceof JComponent ? KVisualPage.borders.indexOf(((JComponent) c).getBorder()) : -1;
                w.println(i + "\t" + c.getClass().getSimpleName() + "\t" + r.x + "\t" + r.y + "\t" + r.width + "\t" + r.height
                        + "\t" + (b < 0 ? "-" : KVisualPage.borderNames.get(b)));
            }
        }
    }

    /** Lays the page out as last saved for its class, if it was. */
    static void applySavedDesign(KVisualPage page) {
        File f = designFile(page.getClass());
        if (!f.isFile()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException ex) {
            return;
        }
        for (int i = 0; i < page.getComponentCount(); i++) {
            String v = p.getProperty(String.valueOf(i));
            if (v == null) {
                continue;
            }
            String[] a = v.split(",");
            Component c = page.getComponent(i);
            c.setBounds(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
            if (a.length > 4 && c instanceof JComponent && Integer.parseInt(a[4]) >= 0) {
                ((JComponent) c).setBorder(KVisualPage.borders.get(Integer.parseInt(a[4])));
                page.setComponentPropertiesManual(c, true);
            }
        }
    }
}
