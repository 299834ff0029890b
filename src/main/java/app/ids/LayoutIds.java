/*
 * Gathers layout resource ids as int constants: two literal numbers, and a group that points at
 * the generated R.layout fields, so callers can reach these layouts through one class.
 */
package app.ids;

import jp.co.sylalio.conanportal.android.R;

public abstract class LayoutIds {

  /**
   * A literal, unlike the R.layout references below, so it does not follow the generated id when
   * resources are rebuilt.
   */
  public static final int PRIMARY_LAYOUT = 2131427332;

  public static final int SECONDARY_LAYOUT = 2131427358;

  // The comic viewer's layouts, each the R id of the layout of the same name.
  public static final int activityComicComment = R.layout.activity_comic_comment;
  public static final int bookshelfGrid = R.layout.bookshelf_grid;
  public static final int comicPage = R.layout.comic_page;
  public static final int comicViewer = R.layout.activity_comic_viewer;
  public static final int pageLayout = R.layout.page_layout;
  public static final int spreadLayout = R.layout.spread_layout;
  public static final int shelfItem = R.layout.shelf_item;
  public static final int simpleItemLayout = R.layout.simple_item_layout;
  public static final int viewerSetting = R.layout.fragment_viewer_setting;
}
