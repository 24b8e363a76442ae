package so.kernel.core;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

/**
 * The environment shared by all binders of the root binder space: named values kept with the
 * desktop, so they come back at the next login.
 */
public class BinderSpaceEnvironment {

    private static final Map<String, Serializable> rootEnvironment = new HashMap<String, Serializable>();

    protected BinderSpaceEnvironment() {
    }

    public static void saveRootEnvironmentDesktop(DesktopOutputStream out) throws IOException {
        synchronized (rootEnvironment) {
            out.writeObject(new HashMap<String, Serializable>(rootEnvironment));
        }
    }

    @SuppressWarnings("unchecked")
    public static void loadRootEnvironmentDesktop(DesktopInputStream in) throws IOException, ClassNotFoundException {
        Map<String, Serializable> m = (Map<String, Serializable>) in.readObject();
        synchronized (rootEnvironment) {
            rootEnvironment.clear();
            rootEnvironment.putAll(m);
        }
    }
}
