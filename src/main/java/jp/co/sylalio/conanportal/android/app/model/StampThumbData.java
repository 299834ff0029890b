/*
 * Extends ComicThumbnail with a type tag telling whether the image belongs to a set, a scene or a
 * single stamp, using the three TYPE_ constants. equals passes only when the superclass check
 * passes and the types match, and hashCode folds the type into the superclass hash.
 */
package jp.co.sylalio.conanportal.android.app.model;

import android.graphics.Bitmap;

import jp.co.obraria.android.comicviewer.model.ComicThumbnail;

public class StampThumbData extends ComicThumbnail {
    public static final int TYPE_SET = 0;
    public static final int TYPE_SCENE = 1;
    public static final int TYPE_STAMP = 2;

    public int type;

    public StampThumbData(int id, int type, Bitmap bitmap) {
        super(id, bitmap);

        this.type = type;
    }

    /**
     * Leaves type at 0, which is TYPE_SET.
     */
    public StampThumbData() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StampThumbData)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        StampThumbData that = (StampThumbData) o;

        return type == that.type;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Adding type with multiplier 31 keeps the hash consistent with equals, which also
        // compares type.
        result = 31 * result + type;
        return result;
    }
}
