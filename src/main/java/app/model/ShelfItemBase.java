/*
 * Base for bookshelf entries: holds an untyped data object that subclasses cast, declares the
 * layout id and two binding steps each entry supplies, and listens for thumbnail loads.
 */
package app.model;

import android.view.View;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;

public abstract class ShelfItemBase implements AsyncUrlImageView.OnImageLoadListener {

    protected Object data;

    public ShelfItemBase() {

    }

    public ShelfItemBase(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public abstract int getLayoutId();

    public abstract void bindView(View view, int position);

    public abstract void bindDetails(View view);
}
