package so.kernel.core;

import java.io.Serializable;
import java.util.Locale;

/**
 * What one post-login call (BrokerHandler.singleClientInit) should bring: the bundles of a locale,
 * the format dictionary (with the document library), the desktop, the reference tables, the
 * supported languages and the licence info.
 */
public class SingleRemoteRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Locale locale;
    private final String[] resourcesToLoad;
    private final boolean formatDictionary;
    private final boolean loadDesktop;
    private final boolean availableReferenceTables;
    private final boolean supportedLng;
    private final boolean licenseInfo;

    public SingleRemoteRequest(Locale locale, String[] resourcesToLoad, boolean formatDictionary, boolean loadDesktop,
            boolean availableReferenceTables, boolean supportedLng, boolean licenseInfo) {
        this.locale = locale;
        this.resourcesToLoad = resourcesToLoad == null ? new String[0] : resourcesToLoad;
        this.formatDictionary = formatDictionary;
        this.loadDesktop = loadDesktop;
        this.availableReferenceTables = availableReferenceTables;
        this.supportedLng = supportedLng;
        this.licenseInfo = licenseInfo;
    }

    /** True when anything at all is asked for. */
    public boolean isCallingNeeded() {
        return (locale != null && resourcesToLoad.length > 0) || formatDictionary || loadDesktop
                || availableReferenceTables || supportedLng || licenseInfo;
    }

    public Locale getLocale() {
        return locale;
    }

    public String[] getResourcesToLoad() {
        return resourcesToLoad;
    }

    public boolean isFormatDictionary() {
        return formatDictionary;
    }

    public boolean isLoadDesktop() {
        return loadDesktop;
    }

    public boolean isAvailableReferenceTables() {
        return availableReferenceTables;
    }

    public boolean isSupportedLng() {
        return supportedLng;
    }

    public boolean isLicenseInfo() {
        return licenseInfo;
    }
}
