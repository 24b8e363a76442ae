package so.kernel.core;

/**
 * A rule of a document, run when an event it is registered for is fired.
 */
public interface RuleInterface {

    /**
     * Runs the rule. Returning true consumes the event: rules after it and the document's own
     * action for the event are skipped.
     */
    boolean apply(KernelEvent event, Object source);
}
