package so.kernel.core.events.client;

import so.kernel.client.KVisualPage;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;

/**
 * An event of a page (263: the page was resized or first focused), fired on its DataSet.
 */
public class VisualPageEvent extends KernelEvent {

    private static final long serialVersionUID = 1L;
    private final DataSet source;
    private final transient KVisualPage page;

    public VisualPageEvent(DataSet source, int id, KVisualPage page) {
        super(id);
        this.source = source;
        this.page = page;
    }

    public DataSet getSource() {
        return source;
    }

    public KVisualPage getPage() {
        return page;
    }
}
