/*
 * Records a reading position: start time, page and chapter index, title, volume and page count,
 * each set on its own.
 */
package app.data.viewer;

public class ReadingPosition {

    /**
     * Every numeric field starts at -1 and title at null, so getVolume and getPageCount return -1
     * until their setters run.
     */
    private long startTime = -1;
    private int pageIndex = -1;
    private int chapterIndex = -1;
    private String title = null;
    private int volume = -1;
    private int pageCount = -1;

    public int getVolume() {
        return volume;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

}
