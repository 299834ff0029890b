/*
 * Base bookshelf screen that inflates its layout, installs the toolbar and then hands view setup,
 * list refresh, reading and downloading to subclasses. Taps on shelf items and on their buttons
 * resolve a ComicShelfItem and pass its ComicData to readComic or downloadComic. The options menu
 * switches the show-all flag, rebuilds the menu and asks for a refresh. The SearchView field is
 * collapsed on query submit and on Back.
 */
package app.host;

import util.ResourceUtil;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.res.IdRes;
import app.util2.DebugLog;

import jp.co.obraria.android.comicviewer.model.ComicData;

import app.model.ComicShelfItem;

import app.viewer.BaseGridFragment;

public abstract class BookshelfActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{
    /**
     * Starts true and is changed only by the two show menu items. Subclasses read it through
     * isShowAll when refreshing.
     */
    boolean showAll = true;
    /**
     * Only stored and returned here, so the layout choice is up to whoever reads isGridView.
     */
    boolean gridView = true;

    SearchView searchView;

    protected abstract void initViews(Bundle savedInstanceState);

    public abstract void onShelfEvent(BaseGridFragment fragment);

    public abstract void readComic(ComicData data);
    public abstract void downloadComic(ComicData data);

    protected abstract void refreshList();

    public void setGridView(boolean gridView)
    {
        this.gridView = gridView;
    }

    public boolean isGridView()
    {
        return gridView;
    }

    public boolean isShowAll()
    {
        return showAll;
    }

    /**
     * The download state picks the action: a downloaded item opens in the reader, any other item
     * is downloaded. The payload must be a ComicData or the cast throws.
     */
    public void onComicItemSelected(ComicShelfItem item)
    {
        if(item.isDownloaded()) {
            readComic((ComicData) item.getData());
        }
        else{
            downloadComic((ComicData)item.getData());
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves text changes to the SearchView's default handling, so there is no
        // live filtering.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Focus is cleared before collapsing so the keyboard goes away. Returning true marks the
        // submit as handled.
        searchView.clearFocus();
        searchView.setIconified(true);
        return true;
    }

    @Override
    public void onBackPressed(){
        // While searchView exists and isIconified() reports false, Back only collapses the search view. The
        // early return keeps the activity from closing on that press.
        if(searchView!=null && !searchView.isIconified()){
            searchView.setIconified(true);
            return;
        }
        super.onBackPressed();
    }

    public void onComicDownloadButton(View v){
        DebugLog.log("onComicDownloadButton");
        // A view whose tag is null or not a ComicShelfItem is ignored.
        Object tag = v.getTag();
        if(tag instanceof ComicShelfItem){
            ComicShelfItem item = (ComicShelfItem)tag;
            downloadComic((ComicData) item.getData());
        }
    }

    public void onComicReadButton(View v){
        DebugLog.log("onComicReadButton");
        Object tag = v.getTag();
        if(tag instanceof ComicShelfItem){
            ComicShelfItem item = (ComicShelfItem)tag;
            readComic((ComicData)item.getData());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name at runtime through ResourceUtil.
        setContentView(ResourceUtil.getIdentifier(this, "layout", "activity_bookshelf"));
        Toolbar _toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(_toolbar);
        // Runs after setSupportActionBar, so subclasses set up their views with the toolbar
        // already installed.
        initViews(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both show branches refresh the menu and the list, then fall through to super and return
        // its result.
        if (id == IdRes.menuShowAll) {
            showAll = true;
            invalidateOptionsMenu();
            refreshList();
        }
        else if(id == IdRes.menuShowFiltered){
            showAll = false;
            invalidateOptionsMenu();
            refreshList();
        }
        else if(id==android.R.id.home){
            // Routing Home through onBackPressed means an open search collapses before the
            // activity closes.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
