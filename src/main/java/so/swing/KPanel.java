package so.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * JPanel that can paint a gradient and/or a background image behind its children, also when it is
 * not opaque.
 */
public class KPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Background image types: at the top-left corner, centred, scaled to the panel, tiled. */
    public static final int IMAGE_TOP_LEFT = 0;
    public static final int IMAGE_CENTERED = 1;
    public static final int IMAGE_SCALED = 2;
    public static final int IMAGE_TILED = 3;

    private int gx1, gy1, gx2, gy2, gradientOp;
    private Color gc1, gc2;
    private Icon backgroundImage;
    private int backgroundImageType;

    public KPanel() {
    }

    /**
     * Gradient from (x1,y1) colour c1 to (x2,y2) colour c2; a negative coordinate counts from the
     * far edge (-1 = width or height). op 0 switches the gradient off, 2 repeats it cyclically,
     * any other value paints it once.
     */
    public void setBackgroundGradientFilter(int x1, int y1, Color c1, int x2, int y2, Color c2, int op) {
        gx1 = x1;
        gy1 = y1;
        gc1 = c1;
        gx2 = x2;
        gy2 = y2;
        gc2 = c2;
        gradientOp = op;
        repaint();
    }

    public void setBackgroundImage(Icon image, int type) {
        backgroundImage = image;
        backgroundImageType = type;
        repaint();
    }

    /** Tiled, or at the top-left corner. */
    public void setBackgroundImage(Icon image, boolean tile) {
        setBackgroundImage(image, tile ? IMAGE_TILED : IMAGE_TOP_LEFT);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintBackgroundGradient(g);
        Icon icon = backgroundImage;
        if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return;
        }
        int w = getWidth(), h = getHeight(), iw = icon.getIconWidth(), ih = icon.getIconHeight();
        switch (backgroundImageType) {
        case IMAGE_CENTERED:
            icon.paintIcon(this, g, (w - iw) / 2, (h - ih) / 2);
            break;
        case IMAGE_SCALED:
            if (icon instanceof ImageIcon) {
                g.drawImage(((ImageIcon) icon).getImage(), 0, 0, w, h, this);
            } else {
                icon.paintIcon(this, g, 0, 0);
            }
            break;
        case IMAGE_TILED:
            BufferedImage tile = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
            Graphics tg = tile.createGraphics();
            icon.paintIcon(this, tg, 0, 0);
            tg.dispose();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setPaint(new TexturePaint(tile, new Rectangle(0, 0, iw, ih)));
            g2.fillRect(0, 0, w, h);
            g2.dispose();
            break;
        default:
            icon.paintIcon(this, g, 0, 0);
        }
    }

    private void paintBackgroundGradient(Graphics g) {
        if (gc1 == null || gc2 == null || gradientOp == 0) {
            return;
        }
        int w = getWidth(), h = getHeight();
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setPaint(new GradientPaint(edge(gx1, w), edge(gy1, h), gc1, edge(gx2, w), edge(gy2, h), gc2,
                    gradientOp == 2));
            g2.fillRect(0, 0, w, h);
        } finally {
            g2.dispose();
        }
    }

    private static float edge(int v, int size) {
        return v < 0 ? size + v + 1 : v;
    }
}
