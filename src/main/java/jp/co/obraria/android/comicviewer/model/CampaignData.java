package jp.co.obraria.android.comicviewer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ComicData of a campaign comic (free for a campaign period), kept in the campaign table. It has its own CREATOR, so it keeps its type through an intent.
 */
public class CampaignData extends ComicData {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public CampaignData createFromParcel(Parcel parcel) {
            return new CampaignData(parcel);
        }

        @Override
        public CampaignData[] newArray(int size) {
            return new CampaignData[size];
        }
    };

    public CampaignData() {
    }

    protected CampaignData(Parcel parcel) {
        super(parcel);
    }
}
