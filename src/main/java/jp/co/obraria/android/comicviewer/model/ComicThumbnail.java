/*
 * Pairs a numeric id with a Bitmap and gives value equality on both.
 */
package jp.co.obraria.android.comicviewer.model;

import android.graphics.Bitmap;

public class ComicThumbnail {
    public int id;
    public Bitmap thumbnail;

    public ComicThumbnail() {
    }

    public ComicThumbnail(int id, Bitmap thumbnail) {
        this.id = id;
        this.thumbnail = thumbnail;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ComicThumbnail)) {
            return false;
        }
        ComicThumbnail comicThumbnail = (ComicThumbnail) obj;
        if (this.id != comicThumbnail.id) {
            return false;
        }
        Bitmap bitmap = this.thumbnail;
        Bitmap otherBitmap = comicThumbnail.thumbnail;
        // sameAs compares image contents, so two separately decoded copies of one picture with the
        // same id are equal.
        return bitmap != null ? bitmap.sameAs(otherBitmap) : otherBitmap == null;
    }

    @Override
    public int hashCode() {
        // The hash uses only the id and the image size; e.g. id 3 with a 10x20 bitmap gives 3*31 +
        // 10*31 + 20 = 423.
        int hash = this.id * 31;
        Bitmap bitmap = this.thumbnail;
        return hash + (bitmap != null ? bitmap.getWidth() * 31 + bitmap.getHeight() : 0);
    }
}
