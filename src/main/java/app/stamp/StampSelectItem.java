/*
 * Wraps a stamp as a selectable entry for the My Stamp editor list, saving downloaded thumbnails
 * both to the stamp object and to the database.
 */
package app.stamp;

import android.content.Context;
import android.graphics.Bitmap;

import list.ListItem;
import app.db.ConanStore;
import jp.co.sylalio.conanportal.android.app.model.StampItem;

public class StampSelectItem extends ListItem {
    public StampItem stampItem;

    /**
     * Changed through setSelected; starts false for every new item.
     */
    public boolean selected = false;

    public StampSelectItem(StampItem stamp) {
        this.stampItem = stamp;
    }

    @Override
    synchronized public void saveThumbnail(Context context, Bitmap bitmap) {
        stampItem.thumbnail = bitmap;

        ConanStore conanDB = new ConanStore(context);
        conanDB.openWritable();

        conanDB.updateStampThumbnail(stampItem.id, bitmap);

        conanDB.close();
    }

    @Override
    protected int getThumbnailType() {
        return 1;
    }

    @Override
    public String getThumbnailUrl() {
        return stampItem.thumbnailUrl;
    }

    @Override
    public Bitmap getThumbnail() {
        return stampItem.thumbnail;
    }

    public int getId() {
        return stampItem.id;
    }
    
    synchronized public void setSelected(boolean _selected) {
    	this.selected = _selected;
    }
}
