/*
 * Immutable holder pairing a URL string with a download file name; both fields are final and set
 * only by the constructor.
 */
package ir.valvitra.lib.models.entities;

public class DownloadURL {

    private final String url;
    private final String downloadFileName;

    public DownloadURL(String url, String downloadFileName) {
        this.url = url;
        this.downloadFileName = downloadFileName;
    }

    public String getUrl() {
        return url;
    }

    public String getDownloadFileName() {
        return downloadFileName;
    }
}
