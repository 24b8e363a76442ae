package so.swing.workers;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Progress dialog that runs a KSwingWorker on its own thread. The step text shows the elapsed
 * seconds in place of "[step]". When the worker ends, the dialog closes and the listeners get, on
 * the event thread, an ActionEvent whose source is the worker's result (the worker itself when it
 * gives none). With setModal(true), go() returns only then.
 */
public class WorkTask {

    private final Window owner;
    private final String title;
    private final String message;
    private final String stepMessage;
    private final KSwingWorker worker;
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();
    private boolean modal;

    public WorkTask(Window owner, String title, String message, String stepMessage, KSwingWorker worker) {
        this.owner = owner;
        this.title = title;
        this.message = message;
        this.stepMessage = stepMessage;
        this.worker = worker;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public void go() {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        go();
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        final JDialog dialog = new JDialog(owner, title,
                modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        final JLabel stepLabel = new JLabel(step(0));
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
        panel.add(stepLabel, BorderLayout.SOUTH);
        dialog.getContentPane().add(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);

        final long start = System.currentTimeMillis();
        final Timer timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stepLabel.setText(step((System.currentTimeMillis() - start) / 1000));
            }
        });
        timer.start();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Object result;
                try {
                    result = worker.construct();
                } catch (Exception e) {
                    result = e;
                }
                final Object source = result != null ? result : worker;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        timer.stop();
                        dialog.dispose();
                        ActionEvent event = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "done");
                        for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
                            l.actionPerformed(event);
                        }
                    }
                });
            }
        }, "WorkTask");
        thread.setDaemon(true);
        thread.start();
        dialog.setVisible(true);
    }

    private String step(long seconds) {
        return stepMessage != null ? stepMessage.replace("[step]", String.valueOf(seconds)) : "";
    }
}
