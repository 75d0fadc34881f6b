/*
 * One file kept with a result: a title, its raw bytes and its MIME type, all fixed at
 * construction; the byte array is stored and returned exactly as given.
 */
package torrotro.reports;

/**
 * A file kept with a result, such as a screenshot.
 */
public class LoggerArtifact {
    private final String title;
    private final byte[] data;
    private final String mimeType;

    public LoggerArtifact(String title, byte[] data, String mimeType) {
        this.title = title;
        this.data = data;
        this.mimeType = mimeType;
    }

    public String getTitle() {
        return title;
    }

    public byte[] getData() {
        return data;
    }

    public String getMimeType() {
        return mimeType;
    }
}
