package common;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Page arithmetic of the right-to-left viewer: pager positions run from the last page (or
 * spread) to the first, so position 0 shows the end of the comic.
 */
public final class PageUtil {

    private PageUtil() {
    }

    /** The page (or spread) index shown at pager position pos of count. */
    public static int pageIndex(int count, int pos) {
        return count - 1 - pos;
    }

    /** The page index at pager position pos of count single pages. */
    public static int getSinglePageIndex(int count, int pos) {
        return pageIndex(count, pos);
    }

    /** The index of the first (side 0) or second (side 1) page of the spread at pos of count. */
    public static int getPageIndex(int count, int pos, int side) {
        return pageIndex(count, pos) * 2 + side;
    }

    /** The clickable views in the tree under view, view included. */
    public static ArrayList<View> findClickableViews(View view) {
        ArrayList<View> views = new ArrayList<>();
        if (view.isClickable()) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views.addAll(findClickableViews(group.getChildAt(i)));
            }
        }
        return views;
    }

    /** Large and extra-large screens show spreads. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
