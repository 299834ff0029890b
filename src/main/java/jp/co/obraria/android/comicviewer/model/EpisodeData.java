package jp.co.obraria.android.comicviewer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ComicData of an episode, read streamed and kept in the episode table. It has its own CREATOR, so it keeps its type through an intent.
 */
public class EpisodeData extends ComicData {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public EpisodeData createFromParcel(Parcel parcel) {
            return new EpisodeData(parcel);
        }

        @Override
        public EpisodeData[] newArray(int size) {
            return new EpisodeData[size];
        }
    };

    public EpisodeData() {
    }

    protected EpisodeData(Parcel parcel) {
        super(parcel);
    }
}
