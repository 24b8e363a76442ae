package so.kernel.client;

/**
 * A page that rebuilds its language-dependent controls when the language changes: reinit runs
 * intermediateReinit between restoring the layout and repainting.
 */
public interface MultiLinguistic {

    void intermediateReinit();
}
