/*
 * Holds one release's version name, build number, download URL, notes, force flag and checksum.
 * The three-argument constructor sets only version, URL and notes, which leaves versionCode at 0,
 * forceUpdate false and checksum null.
 */
package com.zalvirio.locate.model;

/**
 * The update server's version JSON.
 */
public class AppVersion {
    private String version;
    private int versionCode;
    private String downloadUrl;
    private String releaseNotes;
    private boolean forceUpdate;
    private String checksum;

    public AppVersion(String version, String downloadUrl, String releaseNotes) {
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.releaseNotes = releaseNotes;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public String getChecksum() {
        return checksum;
    }
}
