/*
 * Shows a stamp set's detail page with a four-column grid of the comics in its series. updateView
 * fills comicGridItems from the loaded API contents or, when none were loaded, from the series ids
 * of the set, then lets the base class draw. populateViews then attaches the adapter after a short
 * delay and restores the scroll position. isDataLoaded counts the set as loaded only when every
 * series comic is already in the store, and the read button opens the shelf through whichever host
 * activity is showing it.
 */
package app.comic;

import app.db.ConanStore;
import app.stamp.ComicBuyItem;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;
import jp.co.sylalio.conanportal.android.app.gui.ShelfActivity;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;
import jp.co.sylalio.conanportal.android.app.model.ComicItem;

public class ComicGridFragment extends ComicDetailFragment {

    /**
     * Rebuilt on each updateView and read by the adapter, which treats null as empty.
     */
    List comicGridItems;

    public static ComicGridFragment newInstance(int id) {
        ComicGridFragment instance = new ComicGridFragment();
        // Always created with the set flag true.
        instance.setArguments(ComicDetailFragment.createArguments(id, true));
        return instance;
    }
    
    @Override
    protected void populateViews() {
        TextView txvHeader = rootView.findViewById(R.id.txt_header);
        // The header is removed (GONE) rather than hidden, so it takes no space.
        txvHeader.setVisibility(View.GONE);
        
        // ウィンドウの生成のタイミング遅延を発生させます。
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                GridView grid = rootView.findViewById(R.id.gd_detail_comic_grid);
                grid.setNumColumns(4);
                grid.setAdapter(new ComicGridAdapter(getActivity().getLayoutInflater()));

                rootView.postDelayed(new Runnable() {
                    public void run() {
                        rootView.invalidate();
                        rootView.setScrollY(scrollPosition);
                    }
                }, 1);
            }
            
        }, 5);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_comic_detail;
    }

    @Override
    protected void updateView() {
        // API contents are wrapped with no purchase item, keeping their order; for example, three
        // loaded comics give three grid entries.
        if (comicItems != null) {
            // 仮データの作成
            comicGridItems = new ArrayList(comicItems.size());
            Iterator iter = comicItems.iterator();
            while (iter.hasNext()) {
                ComicItem item = (ComicItem) iter.next();
                comicGridItems.add(new ComicBuyItem(item, null));
            }
        } else {
            ConanStore store = new ConanStore(getAppContext());
            store.openWritable();
            // Fallback when comicItems is null: each series id is built as a non-set item. A null
            // id list leaves comicGridItems as it was.
            List<Integer> comicList = comicInfo.getSeriesComicIds();
            store.close();

            if (comicList != null) {
                // リストはすべてのキャッシュから取得されます。
                comicGridItems = new ArrayList(comicList.size());
                Iterator iter = comicList.iterator();
                while (iter.hasNext()) {
                    Integer comicId = (Integer) iter.next();
                    ComicBuyItem item = ComicBuyItem.create(getAppContext(), comicId, false);
                    comicGridItems.add(item);
                }
            }
        }
        // super.updateView calls populateViews, so the grid list must be ready before this call.
        super.updateView();
    }

    @Override
    protected boolean isDataLoaded() {
        if (!super.isDataLoaded()) {
            return false;
        }
        // 基本的に情報が無い場合は全巻リストは用意できない。
        // この作品群のすべてのコミックがStoreデータに存在しているかチェックする。
        ConanStore store = new ConanStore(getAppContext());
        store.openWritable();
        List<Integer> comicList = comicInfo.getSeriesComicIds();
        // A null id list counts as loaded. Otherwise, the first id missing from the store closes
        // the store and returns false.
        if (comicList != null) {
            Iterator<Integer> iter = comicList.iterator();
            while (iter.hasNext()) {
                Integer comicId = iter.next();
                if (store.getComic(comicId) == null) {
                    store.close();
                    return false;
                }
            }
        }
        store.close();
        return true;
    }

    @Override
    protected void onReadClicked() {
        // Unlike openShelf, this omits the ShelfActivity.maintenanceKey extra.
        Intent intent = new Intent(getActivity(), ShelfActivity.class);
        if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.pendingRequestCode = 102;
                mainActivity.activityLauncher.launch(intent);
            }
        } else if (getActivity().getClass().getSimpleName().equals("BuyActivity")) {
            BuyActivity buyActivity = (BuyActivity) getActivity();
            if (buyActivity != null) {
                buyActivity.pendingRequestCode = 102;
                buyActivity.launcher.launch(intent);
            }
        } else {
            StampActivity stampActivity = (StampActivity) getActivity();
            if (stampActivity != null) {
                stampActivity.pendingRequestCode = 102;
                stampActivity.buyResultLauncher.launch(intent);
            }
        }
    }

    class ComicGridAdapter extends BaseAdapter {

        LayoutInflater inflater;
        
        public ComicGridAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }
        
        private void bindView(View view, ComicBuyItem item) {
            AsyncUrlImageView url = view.findViewById(R.id.detail_thum_url);
            ImageView img = view.findViewById(R.id.detail_thum_img);
            View progressPanel = view.findViewById(R.id.progress_panel);
            // Each cell's progress panel starts hidden before the thumbnail is bound.
            progressPanel.setVisibility(View.INVISIBLE);
            item.bindThumbnail(url, img, progressPanel);
        }
        
        public ComicBuyItem getItem(int position) {
            // Positions past the end give null rather than throwing.
            if (comicGridItems == null || position >= comicGridItems.size()) {
                return null;
            }
            return (ComicBuyItem) comicGridItems.get(position);
        }

        public int getCount() {
            return comicGridItems == null ? 0 : comicGridItems.size();
        }

        public long getItemId(int position) {
            // The id is just the position; the grid has no stable ids.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            
            // A recycled row is reused; only a missing row is inflated.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.listitem_book, null, false);
            }
            bindView(rowView, getItem(position));
            return rowView;
        }
        
    }
}
