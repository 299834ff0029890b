/*
 * Models one comic volume that can be built from a server JSON object, written back to JSON, and
 * passed between Android components as a Parcel. JSON carries only the catalogue fields and the
 * thumbnail address. The Parcel also carries page count, bookmark, download date, share texts and
 * cache path. merge copies catalogue and share fields from a fresher copy while keeping id, page
 * count, bookmark, download date, cache path and thumbnail. equals and hashCode cover every field
 * declared here plus the base class's thumbnail state.
 */
package jp.co.obraria.android.comicviewer.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ComicData extends ComicBase implements Parcelable {
    /**
     * Rebuilds instances through the protected Parcel constructor, which must read values in the
     * order writeToParcel wrote them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ComicData createFromParcel(Parcel parcel) {
            return new ComicData(parcel);
        }

        @Override
        public ComicData[] newArray(int size) {
            return new ComicData[size];
        }
    };
    /**
     * Keys shared by the JSON constructor and toJsonString; group_id is stored under the title-id
     * key and openSinglePage under the spread flag.
     */
    protected static final String JSON_KEY_BINARY_URL = "binary_url";
    protected static final String JSON_KEY_DETAIL = "detail";
    protected static final String JSON_KEY_GENRE_ID = "genre_id";
    protected static final String JSON_KEY_ID = "id";
    protected static final String JSON_KEY_ORDER = "disp_order";
    protected static final String JSON_KEY_SPREAD_FLAG = "spread_flag";
    protected static final String JSON_KEY_THUMB_URL = "thumbnail_url";
    protected static final String JSON_KEY_TITLE = "title";
    protected static final String JSON_KEY_TITLE_ID = "comic_title_id";
    protected static final String JSON_KEY_VOLUME_NO = "volume_no";
    public String binary_url;
    public int bookmark;
    public String cashPath;
    public String detail;
    public String downloadDate;
    public int genre_id;
    public int group_id;
    public int id;
    public int order;
    public int pageNum;
    /**
     * Defaults to true, so JSON without a spread flag opens pages singly; when the key is present
     * only a value of exactly 1 keeps it true.
     */
    public boolean openSinglePage = true;
    public String shareLink = null;
    public String shareMessage = null;
    public String shareTag = null;
    public String title;
    public int volume_no;

    /**
     * Sets each field to the zero or null value its type already defaults to; openSinglePage and
     * the share fields keep their initialisers.
     */
    public ComicData() {
        this.binary_url = null;
        this.title = null;
        this.detail = null;
        this.id = 0;
        this.order = 0;
        this.group_id = 0;
        this.genre_id = 0;
        this.volume_no = 0;
        this.pageNum = 0;
        this.bookmark = 0;
        this.downloadDate = null;
        this.cashPath = null;
    }

    public ComicData(JSONObject json) throws JSONException {
        this.binary_url = null;
        this.title = null;
        this.detail = null;
        this.id = 0;
        this.order = 0;
        this.group_id = 0;
        this.genre_id = 0;
        this.volume_no = 0;
        this.pageNum = 0;
        this.bookmark = 0;
        this.downloadDate = null;
        this.cashPath = null;
        // A missing id, or one getInt cannot read as a number, is swallowed and leaves id at 0.
        // The keys below are guarded only by has(), so a wrongly typed value there still throws
        // JSONException to the caller.
        try {
            this.id = json.getInt(JSON_KEY_ID);
        } catch (JSONException unused) {
        }
        if (json.has(JSON_KEY_TITLE_ID)) {
            this.group_id = json.getInt(JSON_KEY_TITLE_ID);
        }
        if (json.has(JSON_KEY_TITLE)) {
            this.title = json.getString(JSON_KEY_TITLE);
        }
        if (json.has(JSON_KEY_DETAIL)) {
            this.detail = json.getString(JSON_KEY_DETAIL);
        }
        if (json.has(JSON_KEY_VOLUME_NO)) {
            this.volume_no = json.getInt(JSON_KEY_VOLUME_NO);
        }
        if (json.has(JSON_KEY_SPREAD_FLAG)) {
            // Any value other than 1, including 0, turns single-page mode off; e.g. spread_flag 2
            // gives false.
            this.openSinglePage = json.getInt(JSON_KEY_SPREAD_FLAG) == 1;
        }
        if (json.has(JSON_KEY_GENRE_ID)) {
            this.genre_id = json.getInt(JSON_KEY_GENRE_ID);
        }
        if (json.has(JSON_KEY_ORDER)) {
            this.order = json.getInt(JSON_KEY_ORDER);
        }
        if (json.has(JSON_KEY_BINARY_URL)) {
            this.binary_url = json.getString(JSON_KEY_BINARY_URL);
        }
        // optString falls back to a default instead of throwing when the key is absent, unlike the
        // getters above.
        this.thumbnailUrl = json.optString(JSON_KEY_THUMB_URL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The base-class check comes first, so two volumes that differ only in thumbnail address
        // or image are unequal.
        if (!(obj instanceof ComicData) || !super.equals(obj)) {
            return false;
        }
        ComicData comicData = (ComicData) obj;
        if (this.id != comicData.id || this.group_id != comicData.group_id || this.volume_no != comicData.volume_no || this.genre_id != comicData.genre_id || this.openSinglePage != comicData.openSinglePage || this.order != comicData.order || this.pageNum != comicData.pageNum || this.bookmark != comicData.bookmark) {
            return false;
        }
        // Each string pair below is compared null-safely: two nulls match, and a null never
        // matches a value.
        String binaryUrl = this.binary_url;
        if (binaryUrl != null) {
            if (!binaryUrl.equals(comicData.binary_url)) {
                return false;
            }
        } else if (comicData.binary_url != null) {
            return false;
        }
        String title = this.title;
        if (title != null) {
            if (!title.equals(comicData.title)) {
                return false;
            }
        } else if (comicData.title != null) {
            return false;
        }
        String detail = this.detail;
        if (detail != null) {
            if (!detail.equals(comicData.detail)) {
                return false;
            }
        } else if (comicData.detail != null) {
            return false;
        }
        String downloadDate = this.downloadDate;
        if (downloadDate != null) {
            if (!downloadDate.equals(comicData.downloadDate)) {
                return false;
            }
        } else if (comicData.downloadDate != null) {
            return false;
        }
        String shareMessage = this.shareMessage;
        if (shareMessage != null) {
            if (!shareMessage.equals(comicData.shareMessage)) {
                return false;
            }
        } else if (comicData.shareMessage != null) {
            return false;
        }
        String shareTag = this.shareTag;
        if (shareTag != null) {
            if (!shareTag.equals(comicData.shareTag)) {
                return false;
            }
        } else if (comicData.shareTag != null) {
            return false;
        }
        String shareLink = this.shareLink;
        if (shareLink != null) {
            if (!shareLink.equals(comicData.shareLink)) {
                return false;
            }
        } else if (comicData.shareLink != null) {
            return false;
        }
        String cashPath = this.cashPath;
        String otherCashPath = comicData.cashPath;
        if (cashPath != null) {
            return cashPath.equals(otherCashPath);
        }
        if (otherCashPath == null) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier chain over the same fields equals compares, starting from the base hash,
        // with int overflow simply wrapping. E.g. base 3300, id 5 and group 2 give ((3300*31 +
        // 5)*31 + 2)*31 = 98315167 before title is added.
        int hash = (((super.hashCode() * 31) + this.id) * 31 + this.group_id) * 31;
        String title = this.title;
        int hash2 = (hash + (title != null ? title.hashCode() : 0)) * 31;
        String detail = this.detail;
        int hash3 = (((((((hash2 + (detail != null ? detail.hashCode() : 0)) * 31 + this.volume_no) * 31 + this.genre_id) * 31 + (this.openSinglePage ? 1 : 0)) * 31 + this.order) * 31 + this.pageNum) * 31 + this.bookmark) * 31;
        String binaryUrl = this.binary_url;
        int hash4 = (hash3 + (binaryUrl != null ? binaryUrl.hashCode() : 0)) * 31;
        String downloadDate = this.downloadDate;
        int hash5 = (hash4 + (downloadDate != null ? downloadDate.hashCode() : 0)) * 31;
        String shareMessage = this.shareMessage;
        int hash6 = (hash5 + (shareMessage != null ? shareMessage.hashCode() : 0)) * 31;
        String shareTag = this.shareTag;
        int hash7 = (hash6 + (shareTag != null ? shareTag.hashCode() : 0)) * 31;
        String shareLink = this.shareLink;
        int hash8 = (hash7 + (shareLink != null ? shareLink.hashCode() : 0)) * 31;
        String cashPath = this.cashPath;
        return hash8 + (cashPath != null ? cashPath.hashCode() : 0);
    }

    /**
     * Takes catalogue and share fields from comicData, which must be non-null; id, page count,
     * bookmark, download date, cache path and thumbnail stay as they were.
     */
    public void merge(ComicData comicData) {
        this.title = comicData.title;
        this.detail = comicData.detail;
        this.group_id = comicData.group_id;
        this.genre_id = comicData.genre_id;
        this.volume_no = comicData.volume_no;
        this.openSinglePage = comicData.openSinglePage;
        this.order = comicData.order;
        this.shareMessage = comicData.shareMessage;
        this.shareTag = comicData.shareTag;
        this.shareLink = comicData.shareLink;
        this.binary_url = comicData.binary_url;
    }

    /**
     * Writes the same keys the JSON constructor reads, with openSinglePage as 1 or 0, so that
     * constructor can read the text back. Page count, bookmark, download date, share texts and
     * cache path are not written.
     */
    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_KEY_ID, this.id);
        json.put(JSON_KEY_TITLE_ID, this.group_id);
        json.put(JSON_KEY_TITLE, this.title);
        json.put(JSON_KEY_DETAIL, this.detail);
        json.put(JSON_KEY_VOLUME_NO, this.volume_no);
        json.put(JSON_KEY_SPREAD_FLAG, this.openSinglePage ? 1 : 0);
        json.put(JSON_KEY_GENRE_ID, this.genre_id);
        json.put(JSON_KEY_ORDER, this.order);
        json.put(JSON_KEY_BINARY_URL, this.binary_url);
        json.put(JSON_KEY_THUMB_URL, this.thumbnailUrl);
        return json.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order is the wire format: the Parcel constructor reads the same seventeen values in
        // the same sequence, so adding or reordering a field means changing both. The Bitmap
        // thumbnail is not written and comes back null.
        parcel.writeInt(this.id);
        parcel.writeInt(this.group_id);
        parcel.writeString(this.title);
        parcel.writeString(this.detail);
        parcel.writeInt(this.volume_no);
        parcel.writeInt(this.genre_id);
        parcel.writeInt(this.openSinglePage ? 1 : 0);
        parcel.writeInt(this.order);
        parcel.writeString(this.binary_url);
        parcel.writeInt(this.pageNum);
        parcel.writeInt(this.bookmark);
        parcel.writeString(this.downloadDate);
        parcel.writeString(this.shareMessage);
        parcel.writeString(this.shareTag);
        parcel.writeString(this.shareLink);
        parcel.writeString(this.cashPath);
        parcel.writeString(this.thumbnailUrl);
    }

    protected ComicData(Parcel parcel) {
        // These resets are overwritten by the reads below; reading out of step with writeToParcel
        // would put values into the wrong fields instead of failing.
        this.binary_url = null;
        this.title = null;
        this.detail = null;
        this.id = 0;
        this.order = 0;
        this.group_id = 0;
        this.genre_id = 0;
        this.volume_no = 0;
        this.pageNum = 0;
        this.bookmark = 0;
        this.downloadDate = null;
        this.cashPath = null;
        this.id = parcel.readInt();
        this.group_id = parcel.readInt();
        this.title = parcel.readString();
        this.detail = parcel.readString();
        this.volume_no = parcel.readInt();
        this.genre_id = parcel.readInt();
        // Mirrors the 1-or-0 encoding used when writing.
        this.openSinglePage = parcel.readInt() == 1;
        this.order = parcel.readInt();
        this.binary_url = parcel.readString();
        this.pageNum = parcel.readInt();
        this.bookmark = parcel.readInt();
        this.downloadDate = parcel.readString();
        this.shareMessage = parcel.readString();
        this.shareTag = parcel.readString();
        this.shareLink = parcel.readString();
        this.cashPath = parcel.readString();
        this.thumbnailUrl = parcel.readString();
    }
}
