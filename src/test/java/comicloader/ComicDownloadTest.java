package comicloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import app.api.error.ApiCallback;
import app.api2.ComicDetailApi;
import app.db.ConanStore;
import app.pref.AppUtils;
import app.preload.ImageLoader;
import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.sylalio.conanportal.android.app.model.ComicItem;
import stubs.server.ServerRule;

/** A comic's detail, its zip download and unpacking, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComicDownloadTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Context context;

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The purchase's product id ends in comic101, so comic 101 counts as owned and 102 does
        // not.
        server.deviceAccount().getJSONArray("purchases").put(new JSONObject().put("type", "inapp")
                .put("product_id", "jp.co.sylalio.conanportal.android.comic101").put("purchase_token", "t1"));
    }

    private ComicItem detail(int id) {
        assertTrue(new ComicDetailApi(context, id, false).loadInBackground());
        ConanStore store = new ConanStore(context);
        store.openReadable();
        ComicItem item = store.getComic(id);
        store.close();
        // The cache path is set after the read because the download writes there and the refusal
        // test checks that path.
        item.cashPath = AppUtils.getComicZipPath(context, id);
        return item;
    }

    private boolean owned(ComicItem comic) {
        ConanStore store = new ConanStore(context);
        store.openReadable();
        // Ownership is read from the store's purchase record, keyed by the comic's sku.
        boolean owned = store.getPurchase(comic.sku).isPurchased;
        store.close();
        return owned;
    }

    /**
     * Returns null if onResult has not been called after 300 rounds of idling plus 20 ms sleep,
     * about 6 s. onSessionExpired and onCancelled also leave it null.
     */
    private Boolean download(ComicData comic, boolean temp) throws Exception {
        FileComicTask task = new FileComicTask(context);
        Boolean[] result = new Boolean[1];
        task.setCallback(new ApiCallback() {
            @Override
            public void onResult(boolean succeeded) {
                result[0] = succeeded;
            }

            @Override
            public void onSessionExpired() {
            }

            @Override
            public void onCancelled() {
            }
        });
        task.start(comic, temp);
        for (int i = 0; i < 300 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return result[0];
    }

    private List pages(ComicData comic) {
        // getInstance returns a shared loader, so comic data and listener are set again before
        // every listing.
        ImageLoader loader = ImageLoader.getInstance(context);
        loader.setComicData(comic);
        loader.setListener(new ImageLoader.LoadListener() {
            @Override
            public void onLoadResult(ImageLoader.LoadResult result) {
            }

            @Override
            public String getZipPassword() {
                return AppUtils.getTertiaryHost();
            }
        });
        return loader.listJpgFiles();
    }

    @Test
    public void ownedComicIsDownloadedAndUnpacked() throws Exception {
        ComicItem comic = detail(101);
        assertTrue(owned(comic));
        assertTrue(download(comic, false));
        // The owned zip unpacks into five jpg pages, listed starting with 001.jpg.
        assertEquals(5, pages(comic).size());
        assertEquals("001.jpg", pages(comic).get(0));
    }

    @Test
    public void comicNotOwnedIsRefusedButItsTrialLoads() throws Exception {
        ComicItem comic = detail(102);
        assertFalse(owned(comic));
        assertFalse(download(comic, false));
        // A refused download leaves no file at the comic's zip path.
        assertFalse(new File(comic.cashPath).exists());
        // The trial uses temp_url, its own zip path and temp=true, and holds two pages.
        comic.binary_url = comic.temp_url;
        comic.cashPath = AppUtils.getTrialZipPath(context, 102);
        assertTrue(download(comic, true));
        assertEquals(2, pages(comic).size());
    }
}
