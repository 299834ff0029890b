/*
 * Bookshelf grid of comics read from ComicCache, showing either every comic or one group passed in
 * the arguments under "group_data". setupGridView reads the group, loads the items, enables the
 * options menu only for the all-comics view, and then calls the base setupGrid. loadItems wraps
 * each ComicData in a ComicShelfItem and, in show-all mode, pads the list with empty items to fill
 * the grid. onItemClick ignores those empty items and passes real ones to the BookshelfActivity
 * host.
 */
package app.viewer;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import app.host.BookshelfActivity;
import app.model.ComicShelfItem;
import app.log.Logger2;
import util.ResourceUtil;
import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.obraria.android.comicviewer.model.ComicGroupData;
import cache.ComicCache;

/**
 * Fragment showing list of all comics you have.
 */
public class BookshelfFragment extends BaseGridFragment<ComicShelfItem> {

  /**
   * 表示するグループ（nullの場合はすべてのコミック）
   */
  ComicGroupData groupData = null;

  public static BookshelfFragment newInstance() {
    return new BookshelfFragment();
  }


  /**
   * GridViewのセットアップ
   */
  @Override
  protected void setupGridView(GridView gridView) {
    Bundle bundle = getArguments();
    if (bundle != null) {
      groupData = bundle.getParcelable("group_data");
    }

    // Items must exist before setupGrid builds the adapter from them.
    loadItems();

    // メニュー設定
    setHasOptionsMenu((groupData != null) ? false : true);

    setupGrid();
  }


  /**
   * 項目ロード
   */
  @Override
  public void loadItems(){
    ArrayList<ComicData> books = null;

    ComicCache cache = new ComicCache(getActivity());
    cache.open();

    // グループのデータをロード
    if (groupData != null) {
      // Group loads get no thumbnails; only the all-comics path attaches them below.
      books = cache.loadGroup(groupData.groupId);
    }
    else {
      books = cache.loadAll();
      if (books != null) {
        for (ComicData comic: books) {
          // One cache lookup per comic, done while the cache is still open.
          comic.thumbnail = cache.getThumbnail(comic.id);
        }
      }
    }
    cache.close();

    // Reset so a failed load leaves null rather than the previous list.
    items = null;

    // A null result from the cache leaves items null and notifies the host through
    // registerWithHost.
    if(books != null) {
      items = new ArrayList(books.size());

      for(ComicData book : books) {
        ComicShelfItem item = new ComicShelfItem(book);
        items.add(item);
      }
    }
    else {
      // 読み込めなかった場合はホストに通知。
      registerWithHost();
    }

    // 全件表示時は空のオブジェクトで末尾を埋める
    if (items != null && isTwoPageMode()) {
      // Show-all uses 4 columns, so short lists are filled to 12 cells (3 rows): 5 comics get 7
      // empty items.
      int remainder = 3 * getColumnCount() - items.size();
      if (remainder > 0) {
        for (int i = 0; i < remainder; i++) {
          items.add(new ComicShelfItem());
        }
      }
      else {
        // With 12 or more items only the last row is completed: 13 items give 4 - 1 = 3 empty
        // items, while 16 give 4, which the check below rejects.
        remainder = 4 - items.size() % 4;
        if (remainder < 4) {
          for (int i = 0; i < remainder; i++) {
            items.add(new ComicShelfItem());
          }
        }
      }
    }
  }

  /**
   * メニュー作成
   *
   * @param menu メニュー
   * @param menuInflater インフレイター
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    super.onCreateOptionsMenu(menu, menuInflater);

    // グループ表示以外の場合だけ対応
    if (groupData == null && ((BookshelfActivity) getActivity()).isGridView()) {
      // The menu resource is looked up by name at run time.
      menuInflater.inflate(ResourceUtil.getMenuId(requireContext().getApplicationContext(), "bookshelf_menu_all"), menu);
    }
  }

  /**
   * Callback of OnItemClickListener:GridView
   */
  @Override
  public void onItemClick(AdapterView parent, View v, int position, long id) {
    Logger2.log("onItemClick");

    ComicShelfItem entity = (ComicShelfItem) items.get(position);
    // Empty padding items have no data, so taps on them do nothing.
    if (entity.getData() == null) {
      return;
    }
    ((BookshelfActivity) getActivity()).onComicItemSelected(entity);
  }

}
