/*
 * Displays an image decoded from raw file bytes, scaled to fit while keeping its aspect ratio and
 * centred in the space left inside the insets. setImageBytes is the single path that changes the
 * picture: loadFile and the double-click file chooser both feed it, and it rebuilds the decoded
 * image, repaints and notifies "imageBytes" listeners. scaleToFit caps the drawing area that
 * paintComponent uses.
 */
package so.swing;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Shows an image (given as its file bytes) scaled to fit, keeping its proportions. A double click
 * lets the user pick another image file; listeners hear the "imageBytes" property.
 */
public class KImageViewer extends JComponent {

    private static final long serialVersionUID = 1L;
    private byte[] imageBytes;
    /**
     * Decoded again from imageBytes on every set; null whenever the bytes are null.
     */
    private Image image;
    private int fitWidth;
    private int fitHeight;

    public KImageViewer() {
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a click count of exactly two opens the chooser, and a disabled viewer
                // ignores clicks.
                if (e.getClickCount() == 2 && isEnabled()) {
                    JFileChooser chooser = new JFileChooser();
                    if (chooser.showOpenDialog(KImageViewer.this) == JFileChooser.APPROVE_OPTION) {
                        loadFile(chooser.getSelectedFile());
                    }
                }
            }
        });
    }

    public void loadFile(File file) {
        try {
            setImageBytes(Files.readAllBytes(file.toPath()));
        } catch (IOException ex) {
            // unreadable file: the image stays as it was
        }
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] bytes) {
        byte[] old = imageBytes;
        imageBytes = bytes;
        image = bytes == null ? null : new ImageIcon(bytes).getImage();
        repaint();
        // No event fires when the same array is set again, because the old and new values are then
        // equal.
        firePropertyChange("imageBytes", old, bytes);
    }

    public Image getImage() {
        return image;
    }

    /** The image is drawn to fit this size (0: the component's size). */
    public void scaleToFit(int width, int height) {
        fitWidth = width;
        fitHeight = height;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        // An image's width is -1 while unknown or when the bytes did not decode, so nothing is
        // drawn then.
        if (image == null || image.getWidth(null) <= 0) {
            return;
        }
        Insets in = getInsets();
        int w = (fitWidth > 0 ? Math.min(fitWidth, getWidth()) : getWidth()) - in.left - in.right;
        int h = (fitHeight > 0 ? Math.min(fitHeight, getHeight()) : getHeight()) - in.top - in.bottom;
        // The smaller ratio makes both sides fit: a 600x300 image in a 300x200 area with no insets
        // gives scale 0.5, so it is drawn 300x150 at y 25.
        double scale = Math.min(w / (double) image.getWidth(null), h / (double) image.getHeight(null));
        int iw = (int) (image.getWidth(null) * scale);
        int ih = (int) (image.getHeight(null) * scale);
        g.drawImage(image, in.left + (w - iw) / 2, in.top + (h - ih) / 2, iw, ih, null);
    }
}
