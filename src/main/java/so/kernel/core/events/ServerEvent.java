package so.kernel.core.events;

import java.io.Serializable;

/**
 * An event the server answers with: its id and what it carries.
 */
public class ServerEvent implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int id;
    private final Object content;

    public ServerEvent(int id, Object content) {
        this.id = id;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public Object getContent() {
        return content;
    }
}
