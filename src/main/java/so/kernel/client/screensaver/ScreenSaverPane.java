/*
 * Black panel that animates a ScreenSaver. A Swing timer fires every TICK milliseconds, advances
 * the saver over the panel's current size and asks for a repaint. paintComponent then lets the
 * saver draw over the background the superclass has already cleared to black. The timer starts in
 * the constructor and keeps running until stop is called.
 */
package so.kernel.client.screensaver;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A black panel animating a screen saver with a Swing timer until stop is called.
 */
public class ScreenSaverPane extends JPanel {

    private static final long serialVersionUID = 1L;
    /** Milliseconds between two animation steps. */
    static final int TICK = 40;
    private final ScreenSaver saver;
    private final Timer timer;

    protected ScreenSaverPane() {
        // With a null saver the timer still runs, but every tick and every paint skips the saver.
        this(null);
    }

    public ScreenSaverPane(ScreenSaver saver) {
        this.saver = saver;
        setBackground(Color.BLACK);
        setOpaque(true);
        timer = new Timer(TICK, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A panel that is not yet laid out has zero size; skipping it keeps the saver from
                // stepping over a 0×0 area.
                if (ScreenSaverPane.this.saver != null && getWidth() > 0 && getHeight() > 0) {
                    ScreenSaverPane.this.saver.step(getWidth(), getHeight());
                    repaint();
                }
            }
        });
        timer.start();
    }

    public ScreenSaver getScreenSaver() {
        return saver;
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    public void stop() {
        timer.stop();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (saver != null) {
            saver.paint((Graphics2D) g, getWidth(), getHeight());
        }
    }
}
