package so.kernel.client;

/**
 * DateFormat styles of a date field; a negative time style shows the date only.
 */
public class KDateTimeFormat {

    private final int dateStyle;
    private final int timeStyle;

    public KDateTimeFormat(int dateStyle, int timeStyle) {
        this.dateStyle = dateStyle;
        this.timeStyle = timeStyle;
    }

    public int getDateStyle() {
        return dateStyle;
    }

    public int getTimeStyle() {
        return timeStyle;
    }
}
