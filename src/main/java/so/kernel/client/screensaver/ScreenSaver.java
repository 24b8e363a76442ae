package so.kernel.client.screensaver;

import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A screen saver: ScreenSaverPane calls step on each tick of its timer and paint whenever it
 * repaints. A saver keeps its own animation state, so each curtain works on its own clone.
 */
public interface ScreenSaver {

    ScreenSaver cloneScreenSaver();

    String getName();

    /** Editor for the saver's parameters, shown in the settings panel; may be null. */
    JPanel getParameterEditor();

    /** Advances the animation by one tick over an area of the given size. */
    void step(int width, int height);

    /** Paints the current state over the whole area (the background is already black). */
    void paint(Graphics2D g, int width, int height);
}
