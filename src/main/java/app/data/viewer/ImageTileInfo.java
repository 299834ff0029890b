/*
 * Describes one image segment: its index and count, byte offsets and total size, read offset,
 * creation and modification times, width, height and a digest. Setters store values without
 * checks, so nothing keeps startOffset at or below endOffset or segmentIndex below segmentCount.
 */
package app.data.viewer;

public class ImageTileInfo {

    private int segmentIndex;
    private long startOffset;
    private long endOffset;
    private long totalBytes;
    private long readOffset;
    private long creationTime;
    private long modifiedTime;
    private int segmentCount;
    private int height;
    private int width;
    private byte[] digest;

    public int getWidth() {
        return width;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    /**
     * Returns 0 until setTotalBytes is called.
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public void setDigest(byte[] digest) {
        // Keeps the caller's array itself, not a copy.
        this.digest = digest;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setReadOffset(long readOffset) {
        this.readOffset = readOffset;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

}
