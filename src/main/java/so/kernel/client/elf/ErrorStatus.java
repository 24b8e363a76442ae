package so.kernel.client.elf;

/**
 * Validation state of a field on an elf page; it picks the page's default colours, border and
 * opacity (see {@link VPInfo}). A null status is rendered like {@link #NONE}.
 */
public enum ErrorStatus {
    NONE, WARNING, ERROR
}
