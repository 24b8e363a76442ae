package so.kernel.core;

/**
 * Binds one control of type T to one piece of data.
 */
public interface VisualFacet<T> {

    T getComponent();

    Data getData();

    /** Shows the data's current content in the control. */
    void updateComponent();
}
