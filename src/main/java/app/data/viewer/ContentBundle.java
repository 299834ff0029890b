/*
 * Holds one content item's id, name, favorite and downloaded flags, plus its book, download, page
 * and tile records. All access goes through plain getters and setters without checks.
 */
package app.data.viewer;

public class ContentBundle implements Cloneable {

    private String contentId;
    private String contentName;
    private boolean favorite;
    private boolean downloaded;
    private long lastRead = -1;
    private BookInfo bookInfo;
    private DownloadRecord downloadRecord;
    private PageMetadata pageMetadata;
    private ImageTileInfo tileInfo;

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    public DownloadRecord getDownloadRecord() {
        return downloadRecord;
    }

    /**
     * Object.clone gives a shallow copy: the clone shares the same BookInfo, DownloadRecord,
     * PageMetadata and ImageTileInfo objects, so a change made through the clone also shows in the
     * original. Strings and primitives are copied. Implementing Cloneable keeps super.clone from
     * throwing.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getContentName() {
        return contentName;
    }

    public PageMetadata getPageMetadata() {
        return pageMetadata;
    }

    public ImageTileInfo getTileInfo() {
        return tileInfo;
    }

    public String getContentId() {
        return contentId;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setBookInfo(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
    }

    public void setDownloadRecord(DownloadRecord downloadRecord) {
        this.downloadRecord = downloadRecord;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setPageMetadata(PageMetadata pageMetadata) {
        this.pageMetadata = pageMetadata;
    }

    public void setTileInfo(ImageTileInfo tileInfo) {
        this.tileInfo = tileInfo;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

}
