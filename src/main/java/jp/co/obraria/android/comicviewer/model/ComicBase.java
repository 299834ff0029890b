/*
 * Shared thumbnail state for comic models, with value equality on the thumbnail address and the
 * image content; subclasses build on it through super calls.
 */
package jp.co.obraria.android.comicviewer.model;

import android.graphics.Bitmap;

public abstract class ComicBase {
    public Bitmap thumbnail = null;
    public String thumbnailUrl = null;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ComicBase)) {
            return false;
        }
        ComicBase comicBase = (ComicBase) obj;
        String url = this.thumbnailUrl;
        if (url != null) {
            if (!url.equals(comicBase.thumbnailUrl)) {
                return false;
            }
        } else if (comicBase.thumbnailUrl != null) {
            return false;
        }
        Bitmap bitmap = this.thumbnail;
        // sameAs compares dimensions and pixels, so distinct Bitmap objects holding identical
        // images count as equal.
        return bitmap != null ? bitmap.sameAs(comicBase.thumbnail) : comicBase.thumbnail == null;
    }

    @Override
    public int hashCode() {
        String url = this.thumbnailUrl;
        // The Bitmap part uses only width and height, which sameAs-equal images share; e.g. a null
        // url and a 100x200 image give 0*31 + 100*31 + 200 = 3300.
        int hash = (url != null ? url.hashCode() : 0) * 31;
        Bitmap bitmap = this.thumbnail;
        return hash + (bitmap != null ? bitmap.getWidth() * 31 + bitmap.getHeight() : 0);
    }
}
