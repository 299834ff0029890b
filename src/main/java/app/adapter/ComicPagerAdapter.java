/*
 * Builds ViewPager pages for a comic, with either one page or a two-page spread at each pager
 * position. getCount maps the page array to pager positions. instantiateItem inflates a single or
 * spread ComicView and binds each page's data through the subclass's bindPage. For a null entry,
 * addPageView inserts a view from the optional PageViewFactory instead. In spread mode, the
 * display-based scale is computed once, on the first factory view, and kept in scaledSize and
 * scale. Each created view gets the tap listener and is itself the key that isViewFromObject
 * compares.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.res.IdRes;
import app.ids.LayoutIds;

import jp.co.obraria.android.comicviewer.view.ComicView;

import common.PageListener;
import common.PageUtil;

public abstract class ComicPagerAdapter extends PagerAdapter {
    public interface PageViewFactory {
        public View createView(LayoutInflater inflater, ViewGroup parent, int pageIndex);
    }

    /**
     * Page data by page index; a null entry marks a page with no data, which is shown with a
     * factory view instead.
     */
    Object[] pages;
    PageViewFactory pageViewFactory;

    PageListener.TapListener listener;
    /**
     * Only matters with doublePage, where it makes the last pager position hold a single page (see
     * getCount).
     */
    boolean trimLastPage;
    boolean doublePage;

    /**
     * Filled once by addPageView, and stays null until a factory view is added in spread mode.
     */
    Point scaledSize = null;
    float scale = 0;

    public ComicPagerAdapter(Object[] pages, PageListener.TapListener listener,
                             boolean doublePage, boolean trimLastPage) {
        this.pages = pages;
        this.listener = listener;
        this.doublePage = doublePage;
        this.trimLastPage = trimLastPage;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object viewObj) {
        container.removeView((View) viewObj);
    }

    @Override
    public int getCount() {
        // Examples: 5 pages give 3 positions either way (5/2+1, or 5/2 plus one for the odd page);
        // 4 pages give 3 with trimLastPage and 2 without, the extra being the lone last page.
        int size = pages.length;
        if (doublePage) {
            int remainder = size % 2;
            if (trimLastPage) {
                size = size / 2 + 1;
            } else {
                size = size / 2;
                if (remainder != 0)
                    size++;
            }
        }
        return size;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater li = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // determine single vs double page
        ComicView first = null;
        // The single-page layout is used outside spread mode and for the trimmed last position;
        // the same test is repeated below to choose how data is bound.
        if (!doublePage || (position == getCount() - 1 && trimLastPage)) {
            first = (ComicView) li.inflate(LayoutIds.pageLayout, container, false);
        } else {
            first = (ComicView) li.inflate(LayoutIds.spreadLayout, container, false);
        }

        // Get Android views for bindPage
        ImageView image = first.findViewById(IdRes.firstImageId);
        // Null in the single-page layout, so the spread branch below runs only when this view is
        // found.
        ImageView image2 = first.findViewById(IdRes.secondImageId);
        int count = getCount();

        // bind data to view
        if (!doublePage || (position == count - 1 && trimLastPage)) {
            // PageUtil maps the pager position to a page index using the position count.
            int adjPos = PageUtil.getSinglePageIndex(count, position);
            Object pageData = pages[adjPos];
            if (null != pageData) {
                bindPage(image, pageData);
            } else {
                first.removeView(image);
                addPageView(li, first, adjPos, true);
            }
        } else if (image2 != null) { // double page
            int pos1 = PageUtil.getPageIndex(count, position, 0);
            int pos2 = PageUtil.getPageIndex(count, position, 1);

            // if trimming, shift both indices back by one
            if (trimLastPage) {
                // With trimming, the last position is a single page, so both spread indices move
                // down by one.
                pos1 -= 1;
                pos2 -= 1;
            }

            // If the second index is past the array, the spread view is dropped and a single-page
            // layout is inflated instead; inflate is called with attachToRoot false, so the
            // dropped view was never added.
            if (pos2 < pages.length) {
                FrameLayout container1 = first.findViewById(IdRes.firstFrameId);

                Object pageData = pages[pos1];
                if (null != pageData) {
                    bindPage(image, pageData);
                    // With data bound to the image, the frame kept for a factory view is hidden;
                    // for a missing page, the image is hidden instead.
                    container1.setVisibility(View.GONE);
                } else {
                    image.setVisibility(View.GONE);
                    addPageView(li, container1, pos1, false);
                }

                FrameLayout container2 = first.findViewById(IdRes.secondFrameId);
                pageData = pages[pos2];
                if (null != pageData) {
                    bindPage(image2, pageData);
                    container2.setVisibility(View.GONE);
                } else {
                    image2.setVisibility(View.GONE);
                    addPageView(li, container2, pos2, false);
                }
            } else {
                // only has one page
                first = (ComicView) li.inflate(LayoutIds.pageLayout, container, false);
                image = (ImageView) first.findViewById(IdRes.firstImageId);

                Object pageData = pages[pos1];
                if (null != pageData) {
                    bindPage(image, pageData);
                } else {
                    first.removeView(image);
                    addPageView(li, first, pos1, true);
                }
            }
        }

        // Done last so that whichever view ends up in first, spread or replacement single page,
        // gets the listener and is added.
        first.setEventListener(listener);
        container.addView(first);
        return first;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    protected abstract void bindPage(ImageView image, Object pageData);

    /*
     * Adds a view from the PageViewFactory for a page without data
     */
    protected void addPageView(LayoutInflater li, ViewGroup parent, int pos, boolean isSinglePage) {
        // With no factory, or a factory that returns null, nothing is added and the page stays
        // blank.
        PageViewFactory factory = pageViewFactory;
        View v = null;
        if (null != factory) {
            v = factory.createView(li, parent, pos);
        }

        if (null != v) {
            // Computed lazily: only the first factory view in spread mode reads the default
            // display size.
            if (doublePage && null == scaledSize) {
                scaledSize = new Point();
                Display d =
                        ((WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                d.getSize(size);
                computeScale(size);
            }

            FrameLayout.LayoutParams layoutParams;
            if (doublePage) {
                // In spread mode the view wraps its width, sitting on the right of its half frame
                // or centred when alone; otherwise it fills the parent.
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                if (!isSinglePage) {
                    layoutParams.gravity = Gravity.RIGHT;
                } else {
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                }
            } else {
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }

            parent.addView(v, layoutParams);
        }
    }

    protected void computeScale(Point size) {
        // Example: a 1080x1920 display gives scale 1920/1080 ≈ 1.778, and scaledSize becomes
        // (3413, 1920), since 1920 × 1.778 + 0.5 truncates to 3413.
        float scale = (float) size.y / (float) size.x;
        scaledSize.y = size.y;
        scaledSize.x = (int) ((float) size.y * scale + 0.5f);
        this.scale = scale;
    }


    /**
     * addPageView reads the factory when each page is built, so a change affects only pages
     * created afterwards.
     */
    public void setPageViewFactory(PageViewFactory pageViewFactory) {
        this.pageViewFactory = pageViewFactory;
    }
}
