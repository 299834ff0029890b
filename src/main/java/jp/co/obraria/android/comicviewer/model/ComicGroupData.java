/*
 * Models a comic title group identified by groupId, with a title and a detail text. A group equals
 * another only when the base thumbnail state and all three fields match. It travels between
 * components as a Parcel carrying just groupId, title and detail, so a copy rebuilt through
 * CREATOR has the base thumbnail address and image at null.
 */
package jp.co.obraria.android.comicviewer.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ComicGroupData extends ComicBase implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ComicGroupData createFromParcel(Parcel parcel) {
            return new ComicGroupData(parcel);
        }

        @Override
        public ComicGroupData[] newArray(int size) {
            return new ComicGroupData[size];
        }
    };
    public String detail = null;
    public int groupId = 0;
    public String title = null;

    public ComicGroupData() {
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
        // The instanceof ComicGroupData test keeps a ComicData, a sibling subclass, from ever
        // equalling a group, even when the thumbnail state matches.
        if (!(obj instanceof ComicGroupData) || !super.equals(obj)) {
            return false;
        }
        ComicGroupData comicGroupData = (ComicGroupData) obj;
        if (this.groupId != comicGroupData.groupId) {
            return false;
        }
        String title = this.title;
        if (title != null) {
            if (!title.equals(comicGroupData.title)) {
                return false;
            }
        } else if (comicGroupData.title != null) {
            return false;
        }
        String detail = this.detail;
        String otherDetail = comicGroupData.detail;
        if (detail != null) {
            return detail.equals(otherDetail);
        }
        if (otherDetail == null) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes groupId, title and detail onto the base hash with the multiplier 31, the same
        // fields equals checks.
        int hash = ((super.hashCode() * 31) + this.groupId) * 31;
        String title = this.title;
        int hash2 = (hash + (title != null ? title.hashCode() : 0)) * 31;
        String detail = this.detail;
        return hash2 + (detail != null ? detail.hashCode() : 0);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The Parcel constructor reads these three values in exactly this order.
        parcel.writeInt(this.groupId);
        parcel.writeString(this.title);
        parcel.writeString(this.detail);
    }

    private ComicGroupData(Parcel parcel) {
        this.groupId = parcel.readInt();
        this.title = parcel.readString();
        this.detail = parcel.readString();
    }
}
