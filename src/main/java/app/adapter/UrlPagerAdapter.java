/*
 * Pager adapter whose page data are image URLs, loaded asynchronously by AsyncImageView through a
 * shared ImageLoader.
 */
package app.adapter;

import android.widget.ImageView;

import app.preload.ImageLoader;

import jp.co.obraria.android.comicviewer.view.AsyncImageView;

import common.PageListener;

public class UrlPagerAdapter extends ComicPagerAdapter {
    /**
     * Set after construction by setImageLoader and passed as is, possibly null, to each load.
     */
    ImageLoader imageLoader;

    public UrlPagerAdapter(String[] urls, PageListener.TapListener listener,
                           boolean doublePage, boolean trimLastPage) {
        super(urls, listener, doublePage, trimLastPage);
    }


    @Override
    protected void bindPage(ImageView image, Object pageData) {
        String url = (String) pageData;
        loadImage(image, url);
    }


    public void setImageLoader(ImageLoader imgLoader) {
        imageLoader = imgLoader;
    }

    protected void loadImage(ImageView image, String url) {
        // Any other kind of ImageView is left without an image.
        if (image instanceof AsyncImageView)
            ((AsyncImageView) image).load(url, imageLoader);
    }
}
