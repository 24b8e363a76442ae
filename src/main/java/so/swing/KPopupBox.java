/*
 * Edits a date through a text field and a button that pops up a month grid, rebuilt each time it
 * opens or changes month. The shown calendar is the state that showCalendar, fillCalendar,
 * moveMonth and pickDay share: opening resets it to the date (or today), the arrow buttons move it
 * by months, and a day button copies it with the chosen day into the date, firing a "date"
 * property change.
 */
package so.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A date field: a panel of a text editor and a button that opens a month calendar. Picking a day
 * sets the date; listeners hear the "date" property. Mouse listeners added to the box hear its
 * editor and button too.
 */
public class KPopupBox extends JPanel implements PopupEditor {

    private static final long serialVersionUID = 1L;
    private final JTextField editor = new JTextField();
    private final JButton button = new JButton("...");
    private final JPopupMenu popup = new JPopupMenu();
    /**
     * Month the popup displays; its time of day comes from the date and carries into picked dates.
     */
    private final Calendar shown = Calendar.getInstance();
    private Date date;

    public KPopupBox() {
        setLayout(new BorderLayout());
        button.setMargin(new Insets(0, 2, 0, 2));
        button.setFocusable(false);
        add(editor, BorderLayout.CENTER);
        add(button, BorderLayout.LINE_END);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showCalendar();
            }
        });
    }

    /**
     * The editor and button cover the panel, so the listener is added to them too, to hear the
     * mouse anywhere in the box.
     */
    @Override
    public synchronized void addMouseListener(MouseListener l) {
        super.addMouseListener(l);
        editor.addMouseListener(l);
        button.addMouseListener(l);
    }

    @Override
    public synchronized void addMouseMotionListener(MouseMotionListener l) {
        super.addMouseMotionListener(l);
        editor.addMouseMotionListener(l);
        button.addMouseMotionListener(l);
    }

    public PopupEditor getPopupEditor() {
        return this;
    }

    public Component getEditorComponent() {
        return editor;
    }

    public JTextField getEditor() {
        return editor;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        Date old = this.date;
        this.date = date;
        firePropertyChange("date", old, date);
    }

    /**
     * Each opening restarts from the date's month and drops any month browsing done earlier.
     */
    public void showCalendar() {
        showDateOrToday();
        fillCalendar();
        popup.show(this, 0, getHeight());
    }

    /** Picks a day of the month shown in the calendar (else of the date's month) and closes it. */
    public void pickDay(int day) {
        // With the popup closed, shown may still hold a month browsed earlier, so it is reset to
        // the date's month first.
        if (!popup.isVisible()) {
            showDateOrToday();
        }
        // Copying leaves shown unchanged and keeps the time of day: with a date at 10:30 on the
        // 15th, picking 3 gives 10:30 on the 3rd.
        Calendar c = (Calendar) shown.clone();
        // The calendar is lenient by default, so day 31 in a 30-day month rolls over to the 1st of
        // the next month.
        c.set(Calendar.DAY_OF_MONTH, day);
        popup.setVisible(false);
        setDate(c.getTime());
    }

    /** The calendar starts at the date, or at today's midnight. */
    private void showDateOrToday() {
        shown.setTime(date == null ? new Date() : date);
        // Only the no-date case clears the time fields, so a picked day then has time 00:00.
        if (date == null) {
            shown.set(Calendar.HOUR_OF_DAY, 0);
            shown.set(Calendar.MINUTE, 0);
            shown.set(Calendar.SECOND, 0);
            shown.set(Calendar.MILLISECOND, 0);
        }
    }

    private void fillCalendar() {
        popup.removeAll();
        JPanel head = new JPanel(new BorderLayout());
        JButton prev = new JButton("<");
        JButton next = new JButton(">");
        prev.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveMonth(-1);
            }
        });
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveMonth(1);
            }
        });
        String month = new DateFormatSymbols(getLocale()).getMonths()[shown.get(Calendar.MONTH)];
        head.add(prev, BorderLayout.LINE_START);
        head.add(new JLabel(month + " " + shown.get(Calendar.YEAR), SwingConstants.CENTER), BorderLayout.CENTER);
        head.add(next, BorderLayout.LINE_END);
        JPanel days = new JPanel(new GridLayout(0, 7));
        Calendar c = (Calendar) shown.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from 1 to 7, and this counts the empty cells before day 1: with Monday
        // (2) as the first day and the 1st on a Sunday (1), (1 - 2 + 7) % 7 = 6 blanks.
        int blank = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
        for (int i = 0; i < blank; i++) {
            days.add(new JLabel());
        }
        // getActualMaximum gives the real length of the month, e.g. 28 or 29 for February.
        for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            final int day = d;
            JButton b = new JButton(String.valueOf(d));
            b.setMargin(new Insets(1, 1, 1, 1));
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pickDay(day);
                }
            });
            days.add(b);
        }
        JPanel all = new JPanel(new BorderLayout());
        all.add(head, BorderLayout.NORTH);
        all.add(days, BorderLayout.CENTER);
        popup.add(all);
        popup.pack();
    }

    private void moveMonth(int delta) {
        // Adding months clamps the day to the new month's length, so the 31st moved on to a 30-day
        // month becomes the 30th; the date itself is not changed.
        shown.add(Calendar.MONTH, delta);
        fillCalendar();
        // The popup is already showing, so it is laid out and repainted again after the new grid
        // is packed.
        popup.revalidate();
        popup.repaint();
    }
}
