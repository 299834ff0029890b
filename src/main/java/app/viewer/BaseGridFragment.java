/*
 * Abstract grid fragment that inflates a layout holding a GridView, passes it to the subclass
 * through setupGridView, and keeps the grid's scroll position across view destruction and saved
 * instance state. Subclasses fill items in loadItems and then call setupGrid, which takes the
 * column count and adapter type from the host's show-all flag and reapplies any stored scroll
 * state. reloadItems reuses the adapter that setupGrid built, so setupGrid must have run first.
 * The host must be a BookshelfActivity, since several methods cast getActivity() to it.
 */
package app.viewer;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.adapter.BaseItemListAdapter;
import app.adapter.LayoutItemAdapter;
import app.adapter.SimpleItemAdapter;
import app.host.BookshelfActivity;
import app.model.ShelfItemBase;
import app.res.IdRes;
import app.ids.LayoutIds;
import core.SpacingRes;

/**
 * 本棚のベースとなるクラス
 */
public abstract class BaseGridFragment<T extends ShelfItemBase> extends Fragment
    implements AdapterView.OnItemClickListener {


  View rootView;

  GridView gridView;

  /**
   * Raw list filled by the subclass's loadItems; setupGrid hands it to a new adapter and
   * reloadItems hands it to the existing one.
   */
  List items;

  BaseItemListAdapter adapter;

  final String scrollStateKey = "scroll_state";

  /**
   * Last known grid scroll state: read from the Bundle in onCreate and onCreateView, refreshed in
   * onDestroyView and onSaveInstanceState, and applied at the end of setupGrid.
   */
  Parcelable scrollState = null;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // read the grid only while the fragment's view still exists..
    if (getView() != null && gridView != null) scrollState = gridView.onSaveInstanceState();
    // Written even when the view is gone, so a position captured earlier in onDestroyView is still
    // saved.
    if (scrollState != null) outState.putParcelable(scrollStateKey, scrollState);
  }

  protected int getColumnCount() {
    // Show-all mode gives 4 columns, otherwise 1; BookshelfFragment's padding arithmetic is built
    // on these numbers.
    return isTwoPageMode() ? 4 : 1;
  }

  public View getRootView() {
    return rootView;
  }

  /**
   * GridViewのセットアップ
   */
  public void setupGrid() {
    int spacing = requireContext().getResources().getDimensionPixelSize(SpacingRes.horizontal);
    gridView.setHorizontalSpacing(spacing);
    spacing = requireContext().getResources().getDimensionPixelSize(SpacingRes.vertical);
    gridView.setVerticalSpacing(spacing);
    int columns = getColumnCount();
    gridView.setNumColumns(columns);
    // 複数列表示用のアダプター
    if (isTwoPageMode()) {
      adapter = new SimpleItemAdapter(getActivity(), items);
    } else {
      // 1列表示用のアダプター
      adapter = new LayoutItemAdapter(getActivity(), items);
    }
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(this);
    // スクロール位置の復元
    if (scrollState != null) gridView.onRestoreInstanceState(scrollState);
  }

  /**
   * 全件表示モードか確認
   */
  protected boolean isTwoPageMode() {
    // Needs the fragment to be attached to a BookshelfActivity.
    return ((BookshelfActivity) getActivity()).isShowAll();
  }


  /**
   * GridViewのコールバック
   */
  protected abstract void setupGridView(GridView gridView);

  /**
   * すべてを読み込み直す。
   */
  public void reloadItems() {
    loadItems();
    // loadItems assigns a new list to items, so the adapter must be given the new reference;
    // adapter exists only after setupGrid.
    adapter.setItems(items);
  }

  /**
   * 項目ロード
   */
  public abstract void loadItems();

  /**
   * ホストのアクティビティに通知
   */
  public void registerWithHost() {
    BookshelfActivity activity = (BookshelfActivity) getActivity();
    // A detached fragment skips the notification.
    if (activity == null) return;
    activity.onShelfEvent(this);

  }


  /**
   * フラグメントが作られたとき
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      scrollState = savedInstanceState.getParcelable(scrollStateKey);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(LayoutIds.bookshelfGrid, null, false);

    if (savedInstanceState != null) {
      // Read again so scrollState is set before setupGridView runs, which ends in setupGrid's
      // restore.
      scrollState = savedInstanceState.getParcelable(scrollStateKey);
    }

    // GridViewの時だけなので、GridView用処理を呼ぶ
    gridView = (GridView) rootView.findViewById(IdRes.gridView);
    setupGridView(gridView);

    return rootView;
  }

  /**
   * ビューが破壊されるとき
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (gridView != null) {
      // Keeping the state in the field lets the next onCreateView restore the position when the
      // fragment comes back from the back stack, where no Bundle is passed.
      scrollState = gridView.onSaveInstanceState();
    }
  }
}
