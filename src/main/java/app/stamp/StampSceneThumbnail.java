/*
 * Wraps a scene as a list item whose thumbnail and header images are cached both on the scene
 * object and in the database. saveThumbnail and the header load listener each write the bitmap to
 * the scene and persist it, opening and closing the store on each call. bindHeader picks a cached
 * header, an asynchronous load from header_url, or the no-image placeholder. compareTo orders
 * scenes by ID.
 */
package app.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.List;

import list.ListItem;
import app.db.ConanStore;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.model.StampSceneItem;

public class StampSceneThumbnail extends ListItem
        implements Comparable {
    public StampSceneItem sceneItem;

    public StampSceneThumbnail(StampSceneItem sceneItem) {
        this.sceneItem = sceneItem;
    }

    @Override
    synchronized public void saveThumbnail(Context context, Bitmap bitmap) {
        // Set in memory first; getThumbnail reads this field, not the database.
        sceneItem.thumbnail = bitmap;

        ConanStore conanDB = new ConanStore(context);
        conanDB.openWritable();

        conanDB.updateSceneThumbnail(sceneItem.id, bitmap);

        conanDB.close();
    }

    @Override
    protected int getThumbnailType() {
        return 1;
    }

    @Override
    public String getThumbnailUrl() {
        return sceneItem.thumbnailUrl;
    }

    @Override
    public Bitmap getThumbnail() {
        return sceneItem.thumbnail;
    }

    @Override
    public int compareTo(Object o) {
        // The cast means comparing with any other type throws ClassCastException.
        return compareById((StampSceneThumbnail)o);
    }

    public int compareById(StampSceneThumbnail scene) {
        // Subtracting IDs gives the sign of the order: ID 3 against ID 7 returns -4, so 3 sorts
        // first.
        return this.getId() - scene.getId();
    }

    public List getContents() {
        return sceneItem.getContents();
    }

    public int getId() {
        return sceneItem.id;
    }

    public String getTitle() {
        return sceneItem.title_name;
    }
    
    /**
     * ヘッダ画像を更新
     */
    public void bindHeader(AsyncUrlImageView thumbnailPresenter, View nonThumbnailPresenter, View progressbar) {
        // Hidden up front in every branch; only the load call below is handed the bar.
        progressbar.setVisibility(View.INVISIBLE);
        
        if (sceneItem.header_image != null) {
            // 読込済
            thumbnailPresenter.setImageBitmap(sceneItem.header_image);
            thumbnailPresenter.setVisibility(View.VISIBLE);
            nonThumbnailPresenter.setVisibility(View.INVISIBLE);
        } else {
            String url = sceneItem.header_url;
            if (url != null) {
                // 読込待ち
                thumbnailPresenter.setVisibility(View.INVISIBLE);
                nonThumbnailPresenter.setVisibility(View.INVISIBLE);

                thumbnailPresenter.setTag(url);

                thumbnailPresenter.setListener(new AsyncUrlImageView.OnImageLoadListener() {
                    @Override
                    synchronized public void onImageLoaded(Context context, Bitmap bitmap) {
                        sceneItem.header_image = bitmap;
                        
                        ConanStore conanDB = new ConanStore(context);
                        conanDB.openWritable();

                        conanDB.updateSceneHeaderImage(sceneItem.id, bitmap);
                        
                        conanDB.close();
                    }
                });
                thumbnailPresenter.load(url, progressbar, nonThumbnailPresenter, this.getThumbnailType());
            } else {
                // サムネイル無し
                thumbnailPresenter.setVisibility(View.INVISIBLE);
                nonThumbnailPresenter.setVisibility(View.VISIBLE);
            }
        }
    }
}
