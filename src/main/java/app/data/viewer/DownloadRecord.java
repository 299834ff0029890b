/*
 * Stores the state of one file download: name, progress, version, retry count, byte count,
 * priority, flags and a raw payload. Each field is set on its own, and only progress, last
 * modified time and version have getters here.
 */
package app.data.viewer;

public class DownloadRecord {

    private String fileName;
    private long lastModified;
    private int version;
    private int progress;
    private int fileType;
    private int retryCount;
    private long downloadedBytes;
    private int priority;
    private int flags;
    private byte[] payload;

    public int getProgress() {
        return progress;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getVersion() {
        return version;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPayload(byte[] payload) {
        // The array is stored by reference, so later writes to the caller's array show up here.
        this.payload = payload;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

}
