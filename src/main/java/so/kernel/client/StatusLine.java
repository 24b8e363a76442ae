package so.kernel.client;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The status line at the bottom of the main window. Messages form a stack: popMessage shows the
 * text that was there before the matching pushMessage.
 */
public class StatusLine extends JLabel {

    private static final long serialVersionUID = 1L;
    private static StatusLine instance;
    private final Deque<String> messages = new ArrayDeque<String>();

    protected StatusLine() {
        super(" ");
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    }

    public static synchronized StatusLine getInstance() {
        if (instance == null) {
            instance = new StatusLine();
        }
        return instance;
    }

    public void pushMessage(String message) {
        synchronized (messages) {
            messages.push(message == null ? "" : message);
        }
        showTop();
    }

    public void popMessage() {
        synchronized (messages) {
            messages.poll();
        }
        showTop();
    }

    /** The text shown now, empty when no message is pushed. */
    public String getMessage() {
        synchronized (messages) {
            return messages.isEmpty() ? "" : messages.peek();
        }
    }

    private void showTop() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                String m = getMessage();
                setText(m.length() == 0 ? " " : m);
            }
        });
    }
}
