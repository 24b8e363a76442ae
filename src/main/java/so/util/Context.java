package so.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept per thread: plain keys, and values grouped under a code (e.g. "SELogin").
 */
public class Context {

    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<Context>() {

        @Override
        protected Context initialValue() {
            return new Context();
        }
    };
    private final Map<String, Object> values = new HashMap<String, Object>();

    public static Context getThreadContext() {
        return CONTEXT.get();
    }

    /** The value of key when it is of the given type, else null. */
    public Object get(String key, Class<?> type) {
        Object value = values.get(key);
        return type.isInstance(value) ? value : null;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object getCodeValue(String code, String name) {
        return values.get(code + "." + name);
    }

    public void setCodeValue(String code, Object value, String name) {
        values.put(code + "." + name, value);
    }
}
