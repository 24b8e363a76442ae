/*
 * Carries the server's reply to one combined post-login request: bundles, format dictionary,
 * document library bytes, desktop record, reference tables, supported languages and licence info.
 * Only the constructor and clear set the fields, and the getters hand out the stored objects
 * themselves.
 */
package so.kernel.core;

import java.io.Serializable;
import java.util.Map;

/**
 * The answer to a SingleRemoteRequest; the bundles are parallel to its getResourcesToLoad().
 */
public class SingleRemoteResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    private byte[][] resourcesResponse;
    private CommonFormatDictionary formatDictionary;
    private DesktopRecord loadDesktop;
    private ReferenceObject[] availableReferenceTables;
    private byte[] dl;
    private String[] supportedLng;
    private Map<String, Object> licenseInfo;

    /**
     * The document library bytes come third, before the desktop, which differs from the field
     * order, so check the argument order when calling.
     */
    public SingleRemoteResponse(byte[][] resourcesResponse, CommonFormatDictionary formatDictionary, byte[] dl,
            DesktopRecord loadDesktop, ReferenceObject[] availableReferenceTables, String[] supportedLng,
            Map<String, Object> licenseInfo) {
        this.resourcesResponse = resourcesResponse;
        this.formatDictionary = formatDictionary;
        this.dl = dl;
        this.loadDesktop = loadDesktop;
        this.availableReferenceTables = availableReferenceTables;
        this.supportedLng = supportedLng;
        this.licenseInfo = licenseInfo;
    }

    public byte[][] getResourcesResponse() {
        return resourcesResponse;
    }

    public CommonFormatDictionary getFormatDictionary() {
        return formatDictionary;
    }

    public DesktopRecord getLoadDesktop() {
        return loadDesktop;
    }

    public ReferenceObject[] getAvailableReferenceTables() {
        return availableReferenceTables;
    }

    /** The document library tree as Util.save bytes of a BinderShortcut[]. */
    public byte[] getDL() {
        return dl;
    }

    public String[] getSupportedLng() {
        return supportedLng;
    }

    public Map<String, Object> getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * Nulls all seven fields so the response no longer keeps those objects reachable; every getter
     * returns null afterwards, so read what is needed first.
     */
    public void clear() {
        resourcesResponse = null;
        formatDictionary = null;
        loadDesktop = null;
        availableReferenceTables = null;
        dl = null;
        supportedLng = null;
        licenseInfo = null;
    }
}
