package jp.co.obraria.android.comicviewer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ComicData of a trial (preview) comic, downloaded again on each open and kept in the
 * trial_comic table. It has its own CREATOR, so it keeps its type through an intent.
 */
public class TrialData extends ComicData {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public TrialData createFromParcel(Parcel parcel) {
            return new TrialData(parcel);
        }

        @Override
        public TrialData[] newArray(int size) {
            return new TrialData[size];
        }
    };

    public TrialData() {
    }

    protected TrialData(Parcel parcel) {
        super(parcel);
    }
}
