package so.kernel.core;

/**
 * Events of an operation's end: FINAL_ACTION_REQUESTED comes first (rules finish their work),
 * then OPERATION_DONE.
 */
public interface KernelEventConstants {

    KernelEvent FINAL_ACTION_REQUESTED = new KernelEvent(101);
    KernelEvent OPERATION_DONE = new KernelEvent(102);
}
