package so.kernel.core;

/**
 * Base of the rules; by default a rule does nothing and lets the event go on.
 */
public class Rule implements RuleInterface {

    protected Rule() {
    }

    public boolean apply(KernelEvent event, Object source) {
        return false;
    }
}
