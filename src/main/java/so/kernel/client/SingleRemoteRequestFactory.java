package so.kernel.client;

import java.util.Locale;

import so.kernel.core.SingleRemoteRequest;

/**
 * What the one call after login brings: the client's message bundles in the current locale, the
 * format dictionary with the document library, the desktop, the reference tables, the languages and
 * the licence info.
 */
public class SingleRemoteRequestFactory {

    /** The bundles the client's texts come from. */
    static final String[] BUNDLES = {"Desktop", "Usr", "Notary", "CertificateWizard"};

    private SingleRemoteRequestFactory() {
    }

    public static SingleRemoteRequest getInstance() {
        Locale locale = DesktopMain.currentLocale();
        return new SingleRemoteRequest(locale == null ? Locale.getDefault() : locale, BUNDLES.clone(), true, true, true, true, true);
    }
}
