package so.kernel.core.client.rules;

import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

/**
 * Consumes OPERATION_DONE, so the document's window stays open when an operation such as
 * "Design" ends.
 */
public class KR_SuspendOperationDone extends Rule {

    public KR_SuspendOperationDone() {
    }

    @Override
    public boolean apply(KernelEvent event, Object source) {
        return true;
    }
}
