/*
 * Bundles the viewer's runtime state: timing, page number, completion flags, bookmarks, buffers,
 * image bytes, display settings, the session and the reading position. It only stores what its
 * setters receive and links no fields. For example, setFinished leaves complete unchanged, and
 * setElapsedTime is not checked against duration.
 */
package app.data.viewer;

import java.util.ArrayList;

public class ViewerState {

    private boolean initialized = false;
    private char[] buffer;
    private int blockSize;
    private boolean paused;
    /**
     * duration and elapsedTime start at 0, so both read 0 before their setters run.
     */
    private long duration = 0;
    private long elapsedTime = 0;
    private boolean finished;
    /**
     * getPageNumber returns -1 until setPageNumber is called.
     */
    private int pageNumber = -1;
    private boolean complete;
    private long timestamp;
    private int frameCount;
    private ArrayList bookmarks;
    private int speed;
    private long fileSize;
    private byte[] thumbnail;
    private String title;
    private byte[] imageData;
    private int orientation;
    private SessionInfo session;
    private int displayMode;
    private int scale;
    private ReadingPosition position;

    /**
     * Stores the reference, so the image bytes are shared with the caller.
     */
    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setBuffer(char[] buffer) {
        this.buffer = buffer;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setSession(SessionInfo session) {
        this.session = session;
    }

    /**
     * Null until setPosition is called. The ReadingPosition is shared, not copied.
     */
    public ReadingPosition getPosition() {
        return position;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public long getDuration() {
        return duration;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes bookmarks changes this
     * state directly. It is null until setBookmarks is called.
     */
    public ArrayList getBookmarks() {
        return bookmarks;
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * Null until setTitle is called.
     */
    public String getTitle() {
        return title;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Returns the same char array that setBuffer received, without copying it.
     */
    public char[] getBuffer() {
        return buffer;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setPosition(ReadingPosition position) {
        this.position = position;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setBookmarks(ArrayList bookmarks) {
        this.bookmarks = bookmarks;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }


}
