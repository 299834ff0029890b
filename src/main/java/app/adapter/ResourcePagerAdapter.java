/*
 * Pager adapter whose page data are drawable resource ids, set directly on each ImageView; null
 * ids get the factory view instead.
 */
package app.adapter;

import android.widget.ImageView;

import common.PageListener;

public class ResourcePagerAdapter extends ComicPagerAdapter {
    public ResourcePagerAdapter(Integer[] resources, PageListener.TapListener listener,
                                boolean doublePage, boolean trimLastPage) {
        super(resources, listener, doublePage, trimLastPage);
    }

    @Override
    protected void bindPage(ImageView image, Object pageData) {
        // Unboxing needs a non-null id; the base class calls bindPage only for non-null data.
        Integer resource = (Integer) pageData;
        showResource(image, resource);
    }

    protected void showResource(ImageView image, Integer resource) {
        image.setImageResource(resource);
    }
}
