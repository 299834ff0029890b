/*
 * Base comic reader. onCreate takes the parcelable comic from the launching intent, builds the
 * page list from resource ids or file paths padded with empty slots for extra last pages, applies
 * the orientation, brightness and tap-area settings, and adds the page fragment under the tag
 * "page". Subclasses supply page opening, comic info and the id-to-index mapping. Links go through
 * handleUrl, which opens allowed hosts and otherwise shows a "warn_domain" dialog whose OK button
 * opens the browser. Each pause saves the current page to ComicCache, and Back pops the settings
 * fragment before it finishes and clears caches.
 */
package app.host;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import app.log.Logger2;
import app.preload.ImageLoader;
import app.settings.ViewerSettings;
import app.viewer.ComicPageFragment;
import app.viewer.ViewerSettingFragment;

import browser.BrowserLauncher;

import app.util2.DebugLog;
import app.common.DrawableIds;
import app.res.IdRes;
import app.ids.LayoutIds;
import core.StringIds;

import cache.ComicCache;

import java.io.File;
import java.util.ArrayList;

import jp.co.obraria.android.comicviewer.activity.ComicCommentActivity;
import jp.co.obraria.android.comicviewer.model.CampaignData;
import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.obraria.android.comicviewer.model.EpisodeData;
import jp.co.obraria.android.comicviewer.model.TrialData;
import jp.co.obraria.android.comicviewer.view.ComicView;

public abstract class ComicViewerActivity extends AppCompatActivity implements ActionBar.OnMenuVisibilityListener, DialogCallback {
	/**
	 * Created in onCreate before the comic data check, so onDestroy always has an object to clear.
	 */
	ViewerSettings preferences;
    /**
     * Set to null in onStop. saveBookmarkHistory uses its own local recorder.
     */
    ComicCache historyRecorder;
    /**
     * Cached by getPageFragment and reset in onStop, so the next access looks it up again by tag.
     */
    ComicPageFragment pageFragment;
    View contentView;
	/**
	 * Both flags are saved in onSaveInstanceState and restored in onCreate. isAnyMenuVisible
	 * combines them.
	 */
	boolean shareVisible = false;
	boolean menuVisible = false;
	ComicData comicData = null;
	/**
	 * Filled from "res_data", and pagePaths from "path_data". At most one is set and both may stay
	 * null.
	 */
	Integer[] pageIds = null;
    String[] pagePaths = null;
    boolean free = false;
    /**
     * Number of null slots appended to the page array for extra trailing pages.
     */
    int addLastPage = 0;
    protected boolean hideShare = false;

    /**
     * Intent key. When true, onPrepareOptionsMenu hides the comic-info item.
     */
    public static String MAINTENANCE_EXTRA="maintenance";

	/**
	 * The share text is shareMessage followed by the tag and then the link, each joined with a
	 * space and skipped when null. For example, message "Read", tag "#t" and a null link give
	 * "Read #t".
	 */
	private void shareComic() {
        Intent intent = new Intent(this, ComicCommentActivity.class);
        String message = comicData.shareMessage;
        if (comicData.shareTag != null) {
            message = message + " " + comicData.shareTag;
        }
        if (comicData.shareLink != null) {
            message = message + " " + comicData.shareLink;
        }
        intent.putExtra("message", message);
        startActivity(intent);
	}
	private void toggleAutoRotation(boolean enabled) {
		preferences.setLockscreen(enabled);
		applyOrientation();
	}

    /**
     * LOCKED keeps the current orientation, and UNSPECIFIED lets the system rotate.
     */
    private void applyOrientation(){
        if(preferences.isLockscreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

	private void openSettings() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Put on the back stack so that onBackPressed pops it instead of closing the reader.
		transaction.add(IdRes.container, new ViewerSettingFragment(), "settings");
		transaction.addToBackStack("settings");
		transaction.commit();
		getPageFragment().pauseHideTimer();
	}
	protected void clearCache(){
        // Clearing the disk cache and then dropping the singleton makes the next getInstance build
        // a fresh loader. Any failure is logged and swallowed.
        try {
            ImageLoader.getInstance(this).clearDiskCache();
            ImageLoader.clearInstance();
        }
        catch (Exception ex){
            Logger2.logException(ex);
        }

	}

	protected void deleteTrialCache(){
		// Only trial comics have their cached file at cashPath deleted.
		if(comicData instanceof TrialData){
			File f = new File(comicData.cashPath);
			f.delete();
			Logger2.log("TrialData キャッシュを削除しました");
		}
	}
    public void setActionBarVisible(boolean visible) {
        if(visible) {
            getSupportActionBar().show();
        }
        else{
            getSupportActionBar().hide();
        }
    }
	public ComicData getComicData() {
		return comicData;
	}

	public ComicPageFragment getPageFragment() {
		// Lazy lookup by the same "page" tag onCreate uses. It can return null before the fragment
		// is added.
		if(pageFragment == null) {
            pageFragment = (ComicPageFragment)getSupportFragmentManager().findFragmentByTag("page");
        }
		return pageFragment;
	}

	public String[] getPagePaths(){return pagePaths;}

	public int getAddLastPage(){
        return addLastPage;}

    public Integer[] getPageIds() {
		return pageIds;
	}

	public int getBookmark() {
		return comicData.bookmark;
	}

	public abstract String getTitleText();

	protected boolean isAllowedDomain(String url){
        int domainIds = getResources().getIdentifier("api_domain", "string", getPackageName());
        if(domainIds==0){
            DebugLog.log("\"api_domain\" is not defined in strings.xml");
        }

        String api_domain = getString(domainIds);
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if(host == null){
            return false;
        }
        // getPort gives -1 when the URL names no port, so that case never matches the host:port
        // form.
        int port = uri.getPort();
        return api_domain.equalsIgnoreCase(host)
                || (port != -1 && api_domain.equalsIgnoreCase(host + ":" + port));
    }

    public boolean isFree(){return free;}

	public boolean isAnyMenuVisible() {
		return shareVisible || menuVisible;
	}

    public abstract int toPageIndex(int resid);

	protected abstract void openPage(String url);
	protected abstract void openComicInfo();

	public void onClickLastPage(View view, WebView webView) {
        DebugLog.log("ComicPageActivity:onClickLastPage");
    }

    public void onClickPageIndex(View view, int index) {
        DebugLog.log("ComicPageActivity:onClickLastPage:index=" + index);
    }

	public void onLastPageLoadFinished(WebView view, boolean isAllowed) {
        DebugLog.log("onLastPageLoadFinished:result=" + isAllowed);
    }

	public void onPageChanged(int position) {
	}

	@Override
	public void onDialogCancel(DialogInterface dialog) {
	}

	@Override
	public boolean onDialogButton(DialogInterface dialog, int which) {
		// The account-deletion dialog is checked first: any button sets result 116 and closes the
		// reader.
		if(getSupportFragmentManager().findFragmentByTag("already_account_delete")!=null){
			setResult(116);
			finish();
			return true;
		}

		MessageDialogFragment result = (MessageDialogFragment)getSupportFragmentManager().findFragmentByTag("warn_domain");
		if(result!=null){
			// Only the positive button opens the stored URL. Either button on this dialog counts
			// as handled, and dialogs with any other tag return false.
			if(which == DialogInterface.BUTTON_POSITIVE){
				BrowserLauncher.open(this, result.getArguments().getString("url"));
			}
			return true;
		}
		return false;
	}

	public void handleUrl(String url) {
		if(isAllowedDomain(url)) {
            openPage(url);
            // If the subclass's openPage started finishing, cleanup runs here because
            // onBackPressed will not.
            if (isFinishing()) {
                deleteTrialCache();
                clearCache();
            }
        }
		else{
			showDomainWarning(url);
		}
    }
	/**
	 * The launching intent is reused with the current comicData, and its bookmark, so the new
	 * instance resumes the same comic. Zero transitions around finish and start, plus
	 * NO_ANIMATION, hide the swap.
	 */
	public void restartActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        intent.putExtra("comic_data", comicData);
        overridePendingTransition(0, 0);
        startActivity(intent);
	}
    protected void saveBookmarkHistory(){
        // The bookmark is taken from the fragment's current page before saving. The recorder is
        // opened and closed around a single save chosen by data type, and trial comics are never
        // saved.
        comicData.bookmark = getPageFragment().getCurrentPageIndex();
        ComicCache historyRecorder = new ComicCache(this);
        historyRecorder.open();
        if(comicData instanceof EpisodeData){
            historyRecorder.saveEpisode((EpisodeData)comicData);
        }
        else if(comicData instanceof TrialData){
            //履歴には保存しない
        }
        else if(comicData instanceof CampaignData){
            historyRecorder.saveCampaign((CampaignData)comicData);
        }
        else{
            historyRecorder.saveComic(comicData);
        }
        historyRecorder.close();
    }
    public void setBrightness(int brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		float br;
		// When the brightness follows the system, -1 tells the window to use the system
		// brightness. Otherwise the percentage becomes a fraction with a floor of 0.1, so 80 gives
		// 0.8 and 5 gives 0.1, which keeps the screen from going dark.
		if(preferences.isBrightnessWith()) {
			br = -1.0f;
		}
		else {
			br = brightness / 100.0f;
			if (br < 0.1f) {
				br = 0.1f;
			}
		}
        lp.screenBrightness = br;
		getWindow().setAttributes(lp);
	}

    protected void showDomainWarning(String url){
        MessageDialogFragment dlg = MessageDialogFragment.newWithIcon(StringIds.domainWarningTitle, StringIds.domainWarningMessage, android.R.drawable.ic_dialog_info, DialogButtonType.TYPE_OKCANCEL);
        // The URL travels in the dialog's arguments so that onDialogButton can read it back by the
        // "warn_domain" tag.
        dlg.getArguments().putString("url", url);
        dlg.show(getSupportFragmentManager(), "warn_domain");
    }

    @Override
    public void onMenuVisibilityChanged(boolean visible) {
        this.menuVisible = visible;
        // When the menu closes the fragment's hide timer restarts. A missing fragment is skipped.
        if(!visible){
            ComicPageFragment fragment = getPageFragment();
            if(fragment!=null)
                fragment.startHideTimer();
        }
	}
	@Override
	public void onBackPressed() {
        // With fragments on the back stack, one is popped instead of leaving. Cleanup runs only if finishBack
        // actually started finishing.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStack();
        }
        else{
            finishBack();
            if(isFinishing()) {
                deleteTrialCache();
                clearCache();
            }
        }
	}

    /**
     * Hook that subclasses may override. onBackPressed checks isFinishing afterwards to decide on
     * cleanup.
     */
    protected void finishBack(){
        super.onBackPressed();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and blanks the task preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(LayoutIds.comicViewer);

        contentView = findViewById(IdRes.content);

		preferences = new ViewerSettings(this);

        applyOrientation();

		setBrightness(preferences.getBrightness());

		// The tap-area percentage is stored as a fraction on a static setter, so it applies to
		// every ComicView.
		ComicView.setTapAreaRate(preferences.getTapArea() / 100.0f);

        Intent intent = getIntent();

		comicData = intent.getParcelableExtra("comic_data");
        // Without comic data the reader shows a toast and finishes. The return skips the rest of
        // setup.
        if(comicData==null){
            Toast.makeText(this, "コミックデータが指定されていません", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        free = intent.getBooleanExtra("is_free", false);
        addLastPage = intent.getIntExtra("add_lastpage", 0);

        hideShare = intent.getBooleanExtra(MAINTENANCE_EXTRA, false);

		// "res_data" takes precedence over "path_data". copyOf lengthens the array, so 3 ids with
		// addLastPage 2 give length 5 with null slots at indexes 3 and 4.
		if(intent.hasExtra("res_data")) {
            ArrayList<Integer> resData = intent.getIntegerArrayListExtra("res_data");
            int newSize = resData.size() + addLastPage;
            pageIds = java.util.Arrays.copyOf(resData.toArray(new Integer[0]), newSize);
            for(int i = 0; i < addLastPage; i++){
                pageIds[resData.size() + i] = null;
            }
        }
        else if(intent.hasExtra("path_data")) {
            ArrayList<String> pagePathList = intent.getStringArrayListExtra("path_data");
            int newSize = pagePathList.size() + addLastPage;
            pagePaths = java.util.Arrays.copyOf(pagePathList.toArray(new String[0]), newSize);

            for(int i = 0; i < addLastPage; i++){
                pagePaths[pagePathList.size() + i] = null;
            }
        }

		// On a fresh start the fragment is added. After recreation the fragment manager has
		// restored it, so it is found by tag and the menu flags come back from the bundle.
		if (savedInstanceState == null) {
            pageFragment = new ComicPageFragment();
			getSupportFragmentManager().beginTransaction().add(IdRes.container, pageFragment, "page").commit();
		} else {
			shareVisible = savedInstanceState.getBoolean("ShareVisible");
			menuVisible = savedInstanceState.getBoolean("MenuVisible");
			pageFragment = getPageFragment();
		}

        Toolbar toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.addOnMenuVisibilityListener(this);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(DrawableIds.navigationIcon);

        // The action bar starts hidden.
        setActionBarVisible(false);
        if(comicData!=null) {
            actionBar.setTitle(comicData.title);
        }
	}

	@Override
	protected void onDestroy() {
		preferences.clear();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
		if (id == IdRes.menuRotationLock) {
            // The item's checked state is the current lock, so the new value is its inverse.
            // onPrepareOptionsMenu syncs the check mark from preferences.
            boolean tailLock = !item.isChecked();
            toggleAutoRotation(tailLock);
            return true;
        }
        else if (id == IdRes.menuSettings) {
            openSettings();
            return true;
        }
        else if (id == IdRes.menuComicInfo) {
            // The comic-info, share and home branches fall through to super.
            openComicInfo();
        }
        else if (id == IdRes.menuShare) {
	        shareComic();
        }
        else if(id == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onPause() {
        // Runs on every pause, so both leaving and backgrounding record the current page.
        saveBookmarkHistory();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(hideShare) {
            menu.findItem(IdRes.menuComicInfo).setVisible(false);
        }
        menu.findItem(IdRes.menuRotationLock).setChecked(preferences.isLockscreen());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("ShareVisible", shareVisible);
		outState.putBoolean("MenuVisible", menuVisible);
	}

	@Override
	protected void onStop() {
		// Drops the cached fragment so getPageFragment looks it up again after a restart.
		pageFragment = null;
		historyRecorder = null;
		super.onStop();
	}
}
