/*
 * Paged comic reader built on a ScalableViewPager, with a reversed seek bar and a page label as
 * controls that a HideTimer hides again. onCreateView takes page ids or page paths from the
 * ComicViewerActivity host and builds a ResourcePagerAdapter, or a UrlPagerAdapter backed by an
 * ImageLoader; the adapter calls back into createView for each page view. Pager positions run
 * opposite to page numbers and, in spread mode, hold two pages each, so onResume,
 * getCurrentPageIndex and onProgressChanged convert between them. The current page index is saved
 * as "bookmark" and applied in the next onResume. WebViews inside pages pass link taps and load
 * results to the host.
 */
package app.viewer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.adapter.ComicPagerAdapter;
import app.adapter.ResourcePagerAdapter;
import app.adapter.UrlPagerAdapter;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogCallback;
import app.host.ComicViewerActivity;
import app.preload.ImageLoader;
import app.settings.ViewerSettings;
import app.res.IdRes;
import app.ids.LayoutIds;
import app.log.Logger2;
import core.StringIds;
import app.util.NetworkUtils;
import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.obraria.android.comicviewer.view.ClickableWebView;
import jp.co.obraria.android.comicviewer.view.ReverseSeekBar;
import jp.co.obraria.android.comicviewer.view.ScalableViewPager;
import common.PageListener;
import common.PageUtil;
import common.TimerTaskBase;

import java.util.ArrayList;
import java.util.Locale;

public class ComicPageFragment extends Fragment implements
    ViewPager.OnPageChangeListener,
    SeekBar.OnSeekBarChangeListener,
    PageListener.TapListener,
    ComicPagerAdapter.PageViewFactory, ImageLoader.LoadListener, DialogCallback {

  ScalableViewPager pager;
  ComicPagerAdapter pagerAdapter;
  /**
   * Either the Integer page ids or the String page paths; its length is the page count used
   * throughout.
   */
  Object[] pageUrls;
  ReverseSeekBar seekBar;
  TextView pageLabel;
  boolean doublePage;
  ComicData comicData;
  HideTimer hideTimer;
  ImageLoader preloader;
  /**
   * Page WebViews keyed by pager position, matching the Integer tag on each page's clickable
   * views.
   */
  SparseArray webViews = new SparseArray();
  /**
   * Page index from saved state; -1 means onResume takes the host's bookmark instead.
   */
  int bookmark = -1;

  View.OnClickListener tapListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      onPageTapped(v);
    }
  };

  /**
   * HideTimer タスクをキャンセル
   */
  private void resetHideTimer() {
    hideTimer.cancel();
  }

  /**
   * ページ数取得
   */
  private int getPageCount() {
    // Zero until onCreateView assigns the pages.
    return pageUrls == null ? 0 : pageUrls.length;
  }

  /**
   * HideTimer スタート
   */
  public void startHideTimer() {
    hideTimer.start();
  }

  /**
   * エラー表示
   */
  private void showErrorDialog(int resId, boolean cancelable) {
    MessageDialogFragment message = MessageDialogFragment.newMessageCancelableTargeting(this, resId, cancelable);
    message.show(getChildFragmentManager(), "error");
  }

  /**
   * ページラベル更新
   */
  private void updatePageLabel(int page, int pageCount) {
    // Shown one-based: index 0 of 20 reads 1/20.
    pageLabel.setText(String.format(Locale.ENGLISH, "%d/%d", page + 1, pageCount));
  }


  /**
   * Callback of OnPageChangeListener:ViewPager
   *
   * @param position page position
   */
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  /**
   * Callback of OnPageChangeListener:ViewPager
   *
   * @param position page index
   */
  @Override
  public void onPageSelected(int position) {
    // The label and seek bar get the page index derived from the pager, while the host receives
    // the raw pager position.
    int pos = getCurrentPageIndex();
    updatePageLabel(pos, getPageCount());
    seekBar.setProgress(pos);
    // Turning a page cancels the pending hide and hides the controls at once.
    resetHideTimer();
    hideControls();

    if (getActivity() instanceof ComicViewerActivity) {
      ComicViewerActivity activity = (ComicViewerActivity) getActivity();
      activity.onPageChanged(position);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      bookmark = savedInstanceState.getInt("bookmark");
    } else {
      bookmark = -1;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The page index, not the pager position, is saved, so onResume redoes the conversion for the
    // current layout.
    outState.putInt("bookmark", getCurrentPageIndex());
  }

  @Override
  public void onResume() {
    super.onResume();
    int count = pagerAdapter.getCount();
    // Saved index when present, otherwise the host's bookmark.
    int pos = (bookmark < 0) ? ((ComicViewerActivity) getActivity()).getBookmark() : bookmark;
    if (doublePage) {
      // Counted from the end in spread mode. With count 10 and page 3: a single opening page gives
      // 10 - (1 + 1) - 1 = 7, otherwise 10 - (1 + 1) = 8.
      pos = comicData.openSinglePage
          ? count - ((pos / 2) + (pos % 2)) - 1
          : count - ((pos / 2) + 1);
    } else {
      // Plain mirroring: page 0 of 10 is position 9.
      pos = count - pos - 1;
    }
    pager.setCurrentItem(pos, false);

    // Read back from the pager so the controls show the item actually selected after
    // setCurrentItem.
    pos = getCurrentPageIndex();
    seekBar.setProgress(pos);
    updatePageLabel(pos, getPageCount());
  }


  @Override
  public void onPause() {
    resetHideTimer();
    super.onPause();
  }

  /**
   * ページ画像のcallback
   */
  @Override
  public View createView(LayoutInflater inflater, ViewGroup container, int position) {
    ComicViewerActivity activity = (ComicViewerActivity) getActivity();
    // Offsets the host's getAddLastPage() value by how far position lies past the page count; a
    // position equal to the count gives exactly getAddLastPage().
    int pageIndex = activity.getAddLastPage() + (position - getPageCount());

    int layout = activity.toPageIndex(pageIndex);
    View view = inflater.inflate(layout, container, false);

    ArrayList<View> clicables = PageUtil.findClickableViews(view);
    if (clicables != null) {
      for (View v : clicables) {
        v.setOnClickListener(tapListener);
        // The tag lets onPageTapped find this page's WebView in webViews.
        v.setTag(new Integer(position));
      }
    }
    WebView webView = (WebView) view.findViewById(IdRes.webView);
    if (webView != null) {
      webView.setWebViewClient(new PageWebViewClient());
      webViews.put(position, webView);
      // The WebView's tag holds its page root view.
      webView.setTag(view);
    }
    // The host gets each new page view with its index.
    activity.onClickPageIndex(view, pageIndex);

    return view;
  }

  public void pauseHideTimer() {
    hideTimer.pause();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(LayoutIds.comicPage, container, false);
    pager = (ScalableViewPager) v.findViewById(IdRes.pager);
    seekBar = (ReverseSeekBar) v.findViewById(IdRes.seekBar);
    pageLabel = (TextView) v.findViewById(IdRes.pageLabel);
    hideTimer = new HideTimer();
    // Created once per view with a delay of 5000; showControls and the listeners later start,
    // pause or cancel it.
    hideTimer.schedule(5000);

    ComicViewerActivity activity = (ComicViewerActivity) getActivity();

    //
    // Viewer Settings
    //
    ViewerSettings settings = new ViewerSettings(getActivity());
    // Keeps 3 pages on each side of the current one alive.
    pager.setOffscreenPageLimit(3);

    // Only large screen can render two pages in only one time.
    if (PageUtil.isLargeScreen(getActivity())) {
      // Spread display is allowed only on large screens; elsewhere the stored setting is ignored.
      doublePage = settings.isSpread();
    } else {
      doublePage = false;
    }
    settings.clear();


    //
    // Create page adapter
    //
    comicData = activity.getComicData();

    Integer[] pageIds = activity.getPageIds();

    // Resource ids take precedence; pageUrls is switched to the path array only when there are
    // none.
    pageUrls = pageIds;
    if (pageIds != null) {
      // Resource viewer
      pagerAdapter = new ResourcePagerAdapter(pageIds, this, doublePage, comicData.openSinglePage);
    } else {
      // Web viewer
      pageUrls = activity.getPagePaths();
      // The loader reports results back through onLoadResult.
      preloader = ImageLoader.getInstance(getActivity().getApplicationContext());
      preloader.setComicData(comicData);
      preloader.setListener(this);
      pagerAdapter = new UrlPagerAdapter((String[]) pageUrls,
          this, doublePage, comicData.openSinglePage);
      ((UrlPagerAdapter) pagerAdapter).setImageLoader(preloader);
    }


    // Makes the adapter call createView for each page.
    pagerAdapter.setPageViewFactory(this);
    pager.setAdapter(pagerAdapter);
    pager.addOnPageChangeListener(this);

    seekBar.setOnSeekBarChangeListener(this);
    // Range matches page indices: 20 pages give 0..19.
    seekBar.setMax(getPageCount() - 1);

    // Needs hideTimer, created above, since showControls starts it.
    showControls();

    if (savedInstanceState != null) {
      // Read here as well as in onCreate; either way onResume sees the saved index.
      bookmark = savedInstanceState.getInt("bookmark");
    } else {
      bookmark = -1;
    }

    return v;
  }

  public void hideControls() {
    ComicViewerActivity activity = (ComicViewerActivity) getActivity();
    pageLabel.setVisibility(View.INVISIBLE);
    seekBar.setVisibility(View.INVISIBLE);
    activity.setActionBarVisible(false);
  }

  public void showControls() {
    pageLabel.setVisibility(View.VISIBLE);
    seekBar.setVisibility(View.VISIBLE);
    ((ComicViewerActivity) getActivity()).setActionBarVisible(true);
    startHideTimer();
  }

  /**
   * 現在のインデックス取得
   *
   * @return 現在のインデックス
   */
  public int getCurrentPageIndex() {

    int pageCount = getPageCount();

    int pos;
    if (doublePage) {
      int page = pager.getCurrentItem();
      // 単ページ始まりで、位置がアダプターの件数と一致する場合
      if (comicData.openSinglePage && page == pagerAdapter.getCount()) {
        pos = 0;
      }
      else {
        // 見開き位置をページ番号に変換
        pos = PageUtil.pageIndex(pagerAdapter.getCount(), page) * 2;

        // 単ページ始まりでない場合はインクリメントする。
        if(!comicData.openSinglePage) {
          pos += 1;
        }
      }

      // ページ数を超えないように丸める
      if(pos >= pageCount) {
        // Clamped to the last page: with 11 pages an index of 11 becomes 10.
        pos = pageCount - 1;
      }
    }
    else {
      pos = pager.getCurrentItem();
      pos = PageUtil.pageIndex(pageCount, pos);
    }
    return pos;
  }

  @Override
  public void onCenterTap() {
    // Center taps toggle the controls; hiding also cancels the pending timer.
    if (pageLabel
        .getVisibility() != View.VISIBLE) {
      showControls();
    } else {
      hideControls();
      resetHideTimer();
    }
  }

  @Override
  public void onEdgeTap(int dir) {

    int newPage = pager.getCurrentItem();
    // Negated because pager positions count down as pages advance.
    newPage += (dir * -1);

    if (newPage < 0) newPage = 0;
    // Bounds come from the page count; ViewPager.setCurrentItem also limits the item to the
    // adapter's range.
    if (newPage >= getPageCount())
      newPage = getPageCount() - 1;

    pager.setCurrentItem(newPage);
    updatePageLabel(getCurrentPageIndex(), getPageCount());
    startHideTimer();
  }

  public void onPageTapped(View view) {
    ComicViewerActivity activity = (ComicViewerActivity) getActivity();
    Object tagObj = view.getTag();
    // Views without an Integer tag look up key -1, which gives null from the SparseArray.
    Integer page = tagObj instanceof Integer ? (Integer) tagObj : -1;
    WebView webView = (WebView) webViews.get(page);
    activity.onClickLastPage(view, webView);
  }


  @Override
  public String getZipPassword() {
    // The host's title text is returned as the zip password.
    return ((ComicViewerActivity) getActivity()).getTitleText();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar,
      int progress,
      boolean fromUser) {
    // Only when user changes value
    if (fromUser && (preloader == null || preloader.isEnabled())) {
      if (doublePage) {
        // 二ページ表示の場合は、半分のページ位置に直す
        progress = comicData.openSinglePage ? (progress / 2) + (progress % 2) : progress / 2;
        // The progress has been converted to a spread number: page 5 becomes spread 2, or spread 3
        // with a single opening page.
        pager.setCurrentItem(PageUtil.pageIndex(pagerAdapter.getCount(),
            progress));
      } else {
        // Single-page mode maps the page index straight to a pager position.
        pager.setCurrentItem(
            PageUtil.pageIndex(getPageCount(), progress));
      }
      updatePageLabel(getCurrentPageIndex(), getPageCount());
      Logger2.log("ComicPageFragment:onProgressChanged");

    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // A drag cancels the hide timer and disables preloading, so intermediate values do not move
    // the pager.
    resetHideTimer();
    if (preloader != null) preloader.setEnabled(false);
    Logger2.log("ComicPageFragment:onStartTrackingTouch");
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    pauseHideTimer();
    // Must come before the call below, whose guard skips the jump while the preloader is disabled.
    if (preloader != null) preloader.setEnabled(true);
    Logger2.log("ComicPageFragment:onStopTrackingTouch");

    // 現在の値でページを移動する。
    onProgressChanged(seekBar, seekBar.getProgress(), true);
  }

  /**
   * Only out-of-memory results are acted on; the "error" tag check keeps a second dialog from
   * stacking.
   */
  @Override
  public synchronized void onLoadResult(ImageLoader.LoadResult result) {
    if (result.equals(ImageLoader.LoadResult.OUT_OF_MEMORY)) {
      if (hasErrorDialog()) {
        Logger2.log(getClass().getSimpleName() + ":OOM ERROR MESSAGE DOUBLE/CANCELED");
      } else {
        showErrorDialog(StringIds.oomError, false);
      }
    }
  }

  public boolean hasErrorDialog() {
    return getChildFragmentManager().findFragmentByTag("error") != null;
  }

  @Override
  public boolean onDialogButton(DialogInterface dialog, int button) {
    // Returns false for every button; no action is taken here.
    return false;
  }

  @Override
  public void onDialogCancel(DialogInterface dialog) {

  }

  /**
   * ページ閲覧時にコントロールを隠すまで遅らせる
   */
  class HideTimer extends TimerTaskBase {
    public HideTimer() {
    }

    @Override
    public void run() {
      ComicViewerActivity activity = (ComicViewerActivity) getActivity();
      // With no host attached nothing is done.
      if (activity == null) {
        return;
      }
      // Controls stay up while any host menu is visible.
      if (!activity.isAnyMenuVisible()) {
        hideControls();
      }
    }
  }

  class PageWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {


      // Both shouldOverrideUrlLoading overloads share handleUrl.
      return handleUrl(view, request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);

      ComicViewerActivity activity = (ComicViewerActivity) getActivity();
      if (activity != null && !activity.isFinishing()) {
        // A load error is passed to the host as a failed load of this view.
        activity.onLastPageLoadFinished(view, false);
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);

      ComicViewerActivity activity = (ComicViewerActivity) getActivity();
      if (activity != null && !activity.isFinishing()) {
        activity.onLastPageLoadFinished(view, false);
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return handleUrl(view, url);
    }

    boolean handleUrl(WebView view, String url) {
      WebView.HitTestResult result;
      // ClickableWebView keeps its own last hit result, otherwise the WebView's own is used; a
      // type above UNKNOWN_TYPE (0) marks a tap on content.
      if (view instanceof ClickableWebView) {
        result = ((ClickableWebView) view).getLastHitTestResult();
      } else {
        result = view.getHitTestResult();
      }
      // ユーザーがリンクをタップした場合だけ処理する
      if (result != null && result.getType() > 0) {
        onLinkClicked(url);
      }
      // Returning true stops the WebView from loading any navigated URL; only taps are forwarded.
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      ComicViewerActivity activity = (ComicViewerActivity) getActivity();
      if (activity == null || activity.isFinishing()) {
        return;
      }
      // Without a connection the page is hidden and reported as failed even though loading
      // finished.
      if (!NetworkUtils.isConnected(activity)) {
        view.setVisibility(View.INVISIBLE);

        activity.onLastPageLoadFinished(view, false);
      } else {
        activity.onLastPageLoadFinished(view, true);
      }
    }
  }

  /**
   * By default the host handles tapped links; subclasses can override this.
   */
  protected void onLinkClicked(String url) {
    ((ComicViewerActivity) getActivity()).handleUrl(url);
  }
}
