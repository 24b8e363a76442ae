/*
 * Keeps a date box and a Date field in step in both directions. Each edit in the box's editor goes
 * to typed, which parses the text and, when it is a date or blank, sets the box's date and writes
 * the value. A date picked in the box arrives as a "date" property change and is written directly.
 * showContent goes the other way, setting both the box's date and the editor text. The shared
 * updating flag stops each path from feeding back into the other.
 */
package so.kernel.core.client.facets;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.swing.KPopupBox;
import so.swing.i18n.format.DateFormatProxy;

/**
 * Binds a date box to a java.util.Date field: the date is shown in the box's editor with the
 * format; a typed date or one picked in the calendar is written back. Text that is not a date
 * is an error; empty text is null.
 */
public class VisualFacetEditableCalendarChooser extends AbstractVisualFacet<KPopupBox> {

    private final DateFormatProxy format;

    public VisualFacetEditableCalendarChooser(DataField data, KPopupBox box, DateFormatProxy format) {
        super(data, box);
        this.format = format;
        // Insertions and removals both reparse the whole editor text; attribute-only changes are
        // ignored because they leave the text as it was.
        box.getEditor().getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                typed();
            }

            public void removeUpdate(DocumentEvent e) {
                typed();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        box.addPropertyChangeListener("date", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // typed holds updating while it calls setDate, so a typed date is not written a
                // second time here.
                if (!updating) {
                    write(box.getDate());
                    // A picked date is always valid, so any error left from earlier typing is
                    // cleared and the component is refreshed to show the picked date.
                    setError(false);
                    updateComponent();
                }
            }
        });
        watchFocus(box.getEditor());
    }

    public VisualFacetEditableCalendarChooser(DataField data, KPopupBox box, int dateStyle, int timeStyle) {
        this(data, box, new DateFormatProxy(dateStyle, timeStyle, locale()));
    }

    private static Locale locale() {
        // Falls back to the JVM default locale when the application gives none.
        Locale l = DesktopMain.currentLocale();
        return l == null ? Locale.getDefault() : l;
    }

    private void typed() {
        if (updating) {
            return;
        }
        String text = component.getEditor().getText();
        Date d = format.parse(text);
        // "abc" parses to null and is flagged, and the field keeps its old content; "  " also
        // parses to null but is blank, so the error is cleared and null is written.
        if (d == null && !text.trim().isEmpty()) {
            setError(true);
            return;
        }
        setError(false);
        // Guards the "date" listener, which would otherwise write the same date again.
        updating = true;
        try {
            component.setDate(d);
        } finally {
            updating = false;
        }
        write(d);
    }

    @Override
    protected void showContent(Object content) {
        Date d = content instanceof Date ? (Date) content : null;
        component.setDate(d);
        String text = format == null ? "" : format.format(d);
        // setText only when the text differs, since replacing it fires remove and insert events
        // that reach typed.
        if (!text.equals(component.getEditor().getText())) {
            component.getEditor().setText(text);
        }
    }

    @Override
    protected JComponent getStyledComponent() {
        // Styling goes to the text editor, not to the whole box.
        return component.getEditor();
    }
}
