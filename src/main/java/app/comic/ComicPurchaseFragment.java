/*
 * Shows the detail page for a single comic, with the header text and no grid. Reading goes through
 * a storage check on the host: buyCallback is registered first and runs at once when the check
 * passes. It merges fresh URLs into the cached comic record, saves it and opens the loading screen
 * for it.
 */
package app.comic;

import app.billing.BaseActivity;

import app.callback.ResultCallback;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.gui.ComicLoadingActivity;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;
import jp.co.sylalio.conanportal.android.app.model.ComicItem;

import cache.ComicCache;

public class ComicPurchaseFragment extends ComicDetailFragment implements ResultCallback {

    /**
     * Kept separate from the fragment's own onSdPermissionAgreed, which opens the temporary
     * preview; this one opens the full comic.
     */
    ResultCallback buyCallback = new ResultCallback() {

        @Override
        public void onSdPermissionAgreed() {
            BaseActivity buyActivity = (BuyActivity) getActivity();

            // Unregistered first so the host no longer holds this callback.
            buyActivity.setSdCardCallback(null);

            ComicData comicData;
            ComicCache comicCache = new ComicCache(buyActivity);
            comicCache.open();
            comicData = comicCache.getComic(comicInfo.getComicId());

            if (comicData == null) {
                // このコミックデータはまだローカルに保持されていないので、新たに作成します。
                comicData = comicInfo.getComicItem();
            }
            // コンテンツ情報を更新します。
            ComicItem update = comicInfo.getComicItem();
            // Only the thumbnail and binary URLs are refreshed from the latest item; other cached
            // fields are kept. Both URLs on the latest item must be non-null for these
            // comparisons.
            if (!update.thumbnailUrl.equals(comicData.thumbnailUrl)) {
                comicData.thumbnailUrl = update.thumbnailUrl;
            }
            if (!update.binary_url.equals(comicData.binary_url)) {
                comicData.binary_url = update.binary_url;
            }

            // 変更した内容を一気にDBに反映させます。
            comicCache.saveComic(comicData);

            comicCache.close();

            Intent intent = new Intent(buyActivity, ComicLoadingActivity.class);
            // The loading screen receives the merged record that was just saved, not the raw item.
            intent.putExtra("comic_data", comicData);

            // Same host dispatch as the base class, using request code 102.
            if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.pendingRequestCode = 102;
                    mainActivity.activityLauncher.launch(intent);
                }
            } else if (getActivity().getClass().getSimpleName().equals("BuyActivity")) {
                BuyActivity buyActivity1 = (BuyActivity) getActivity();
                if (buyActivity1 != null) {
                    buyActivity1.pendingRequestCode = 102;
                    buyActivity1.launcher.launch(intent);
                }
            } else {
                StampActivity stampActivity = (StampActivity) getActivity();
                if (stampActivity != null) {
                    stampActivity.pendingRequestCode = 102;
                    stampActivity.buyResultLauncher.launch(intent);
                }
            }
        }
    };

    public static ComicPurchaseFragment newInstance(int id) {
        ComicPurchaseFragment instance = new ComicPurchaseFragment();
        // Always a single comic: the set flag is false.
        instance.setArguments(ComicDetailFragment.createArguments(id, false));
        return instance;
    }

    @Override
    protected void onReadClicked() {
        BaseActivity buyActivity = (BuyActivity) getActivity();

        // Storageチェックは必要です。
        buyActivity.setSdCardCallback(buyCallback);

        // If storage is not ready, the callback stays registered on the host and nothing launches
        // here.
        if (!buyActivity.checkStorageForMode(false)) {
            return;
        }
        buyCallback.onSdPermissionAgreed();
    }

    @Override
    protected void populateViews() {
        // 概要
        TextView txvHeader = rootView.findViewById(R.id.txt_header);
        txvHeader.setText(comicInfo.getHeader());

        // The grid is removed entirely; this page shows only the header text.
        rootView.findViewById(R.id.gd_detail_comic_grid).setVisibility(View.GONE);

        // Posted 1 ms later so the saved scrollPosition is applied after these view changes.
        rootView.postDelayed(new Runnable() {
            public void run() {
                rootView.invalidate();
                rootView.setScrollY(scrollPosition);
            }
        }, 1);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_comic_detail;
    }
}
