/*
 * Extends the comic-viewer thumbnail with an integer type tag. equals and hashCode add that tag to
 * the inherited check, so two thumbnails equal under the inherited check still differ when their
 * type differs.
 */
package jp.co.sylalio.conanportal.android.app.model;

import android.graphics.Bitmap;

import jp.co.obraria.android.comicviewer.model.ComicThumbnail;

public class AnimThumbData extends ComicThumbnail {
    public	int	type;

    public AnimThumbData(int _id, int _type, Bitmap _thumbnail) {
    	super(_id, _thumbnail);
        type = _type;
    }

	public AnimThumbData() {

	}

	@Override
    public boolean equals(Object o) { if(this == o) return true;
    		if(!(o instanceof AnimThumbData)) return false;
    		if(!super.equals(o)) return false;

    		AnimThumbData itemChallenge = (AnimThumbData) o;

    		if(type != itemChallenge.type) return false;

    		return true;
    	}

    @Override
    public int hashCode() {
    	int result = super.hashCode();
    	result = 31 * result + type;
    	return result;
    }
    
}
