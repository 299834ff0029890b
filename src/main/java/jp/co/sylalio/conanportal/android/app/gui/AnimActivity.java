/*
 * Hosts the anime screens in a bottom-tab activity: on first creation it picks a season, detail or
 * list fragment from the launching intent's "screen_name" extra, and later it pushes detail
 * fragments on demand. It also drives purchase checks: onPurchasesQueried caches the queried
 * purchases, findPurchaseByProductId looks one up by its first product id, and startPurchaseVerify
 * hands the match to an InAppPurchaseTask. Child activities are all launched through one shared
 * launcher, and the requestCode field, set before a launch and saved with the instance state,
 * decides in handleActivityResult how the result is handled. Dialog callbacks tell dialogs apart
 * by the tags of the fragments currently shown.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.anim.AnimDetailFragment;
import app.anim.AnimListFragment;
import app.anim.SeasonDetailFragment;
import app.billing.BottomTabActivity;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.log.Logger2;
import app.pref.AppUtils;
import app.purchase.InAppPurchaseTask;
import app.util.FileUtils;
import app.web.AbstractWebViewFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

public class AnimActivity extends BottomTabActivity implements ProgressDialogFragment.DismissListener, DialogCallback
{
	/**
	 * Implemented by fragments that refreshDetailFragments should tell to reload their content.
	 */
	public interface Refreshable
	{
		void refresh();
	}

	/**
	 * Registered as a field initializer because the result API requires registration before the
	 * activity starts; every result goes to handleActivityResult, which reads requestCode to know
	 * which launch it answers.
	 */
	public ActivityResultLauncher<Intent> launcher =
		registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>()
			{
				@Override
				public void onActivityResult(ActivityResult _result)
				{
					handleActivityResult(_result);
				}
			});

	boolean loaded = false;
	boolean backIndicator = false;

	/**
	 * When true, cancelling an unmatched dialog while the back stack is empty finishes the
	 * activity (see onDialogCancel).
	 */
	boolean closeOnDismiss = true;
	/**
	 * Identifies the last launch made through launcher; it is saved with the instance state so a
	 * result arriving after recreation is still routed to the right case.
	 */
	public int requestCode;

	/**
	 * Item that a positive click on the "retry_verify" dialog verifies again; startPurchaseVerify
	 * clears it once a verification starts.
	 */
	PurchaseItem retryItem = null;
	boolean retryShowFlag = true;

	private int displayMode = 1;
	/**
	 * Two flags read and written through getFlag and setFlag with 1-based positions.
	 */
	private Boolean[] flags = { false, false };

	/** The purchases of the last query, read when a purchase is verified again or removed. */
	List<Purchase> purchases = null;
	/**
	 * True only while the superclass handles a query result inside onPurchasesQueried.
	 */
	boolean queryingPurchases = false;

	@Override
	protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		restoreActivityState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		saveActivityState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);

		restoreActivityState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);

		saveActivityState(outState);
	}

	/**
	 * Only logs; the saved fields are read back from the bundle in onCreate.
	 */
	private void restoreActivityState(Bundle savedInstanceState) {
		Logger2.log(getClass().getSimpleName() + ":doRestoreInstanceState");
	}

	/**
	 * Writes the keys that onCreate reads back; retryItem is stored as a Serializable, so a null
	 * item is saved and restored as null.
	 */
	private void saveActivityState(Bundle state) {
		Logger2.log(getClass().getSimpleName() + ":doSaveInstanceState");
		state.putBoolean("loaded", loaded);
		state.putBoolean("back_indicator", backIndicator);
		state.putBoolean("retry_show_flag", retryShowFlag);
		state.putSerializable("retry_item", retryItem);
		state.putInt("request_code", requestCode);
	}

	@Override
	public void onDismissed(DialogFragment _fragment)
	{
		// Runs before finish() so loader 81 is handled while the activity is still alive; a
		// missing loader is skipped. The fragments start loader 81 on their own loader managers.
		for (Fragment f : getSupportFragmentManager().getFragments())
		{
			Loader<?> result = LoaderManager.getInstance(f).getLoader(81);
			if(result != null)
			{
				result.cancelLoad();
			}
		}
		finish();
	}

	@Override
	public void onDialogCancel(DialogInterface _dialog)
	{
		// Cancelling any of the purchase or verification dialogs (tags "buy_button", "82",
		// "info_not_verify", "retry_verify") is swallowed so the screen stays open; otherwise the
		// activity closes only when nothing is on the back stack and closeOnDismiss is set, and
		// the superclass handles the rest.
		if (getSupportFragmentManager().findFragmentByTag("buy_button") != null)
		{
			return;
		}
		if (getSupportFragmentManager().findFragmentByTag(Integer.toString(82)) != null)
		{
			return;
		}
		if (getSupportFragmentManager().findFragmentByTag("info_not_verify") != null)
		{
			return;
		}
		if (getSupportFragmentManager().findFragmentByTag("retry_verify") != null)
		{
			return;
		}

		if (getSupportFragmentManager().getBackStackEntryCount() == 0 && closeOnDismiss)
		{
			finish();
			return;
		}
		super.onDialogCancel(_dialog);
	}

	@Override
	protected int getDefaultTab()
	{
		return 0;
	}

	@Override
	public String getScreenName()
	{
		return null;
	}


	@Override
	public void onPurchaseConsumed(BillingResult billingResult, Purchase _purchase)
	{
		super.onPurchaseConsumed(billingResult, _purchase);

		// After the superclass handles the consume result, an ITEM_ALREADY_OWNED response
		// additionally shows an error dialog.
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
		{
			showErrorDialog(getString(2131886328));
		}
	}

	/**
	 * Records the item's content id and clears retryItem, attaches the fragment tagged
	 * "AnimDetailFragment" (which must be present, as it is cast and called without a null check),
	 * then after 10 ms on the main thread shows loading unless loadingDialog2 exists and verifies
	 * the cached Purchase matching item.productId.
	 */
	void startPurchaseVerify(final PurchaseItem item)
	{
		contentId = item.contentId;
		retryItem = null;

		((AnimDetailFragment) getSupportFragmentManager().findFragmentByTag("AnimDetailFragment")).attachHost();

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(loadingDialog2 == null)
				{
					setLoading(true);
				}

				InAppPurchaseTask task = new InAppPurchaseTask(getApplication(), item.contentId);
				task.setListener(AnimActivity.this);
				task.setTitlePrefix(getFlowTitle());
				Purchase purchase = findPurchaseByProductId(item.productId);

				// With no cached purchase for the product, an error dialog titled with the flow
				// title is shown and currentFlow is left unchanged.
				if(purchase == null)
				{
					showErrorDialog(getFlowTitle());
					return;
				}

				currentFlow = task;
				task.verifyPurchase(purchase);
			}
		}, 10L);
	}

	/**
	 * Positions are 1-based: 1 reads flags[0] and 2 reads flags[1]; 0, negatives and anything
	 * above 2 return false.
	 */
	public boolean getFlag(int location)
	{
		boolean result = false;

		if(    location > 0
				&& location <= flags.length)
		{
			result = flags[location -1];
		}

		return result;
	}

	/**
	 * Returns the first cached purchase whose first product id equals productId; a null cache, an
	 * empty id or no match yields null, and later products of a purchase are never compared.
	 */
	public Purchase findPurchaseByProductId(String productId)
	{
		if(purchases == null) {
			return null;
		}
		if(TextUtils.isEmpty(productId)) {
			return null;
		}
		for(Purchase info: purchases)
		{
			if(productId.equals(info.getProducts().get(0)))
			{
				return info;
			}
		}
		return null;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	/**
	 * Type 1 passes id under "season_id", any other type under "id", then pushes the fragment onto
	 * the back stack under the "AnimDetailFragment" tag, the tag the purchase and result code look
	 * up.
	 */
	public void addAnimDetailFragment(int type, int id) {
		Logger2.log("AnimActivity#onAddAnimDetailFragment");
		Fragment fragment = new AnimDetailFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		if (type == 1) {
			args.putInt("season_id", id);
		} else {
			args.putInt("id", id);
		}
		fragment.setArguments(args);

		addFragmentWithBackStack(fragment, "AnimDetailFragment", true);
	}

	/**
	 * Builds the same arguments as addAnimDetailFragment but swaps the fragment in with
	 * replaceFragment instead of addFragmentWithBackStack, and without logging.
	 */
	public void addAnimDetailFragmentQuietly(int type, int id) {
		Fragment fragment = new AnimDetailFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		if (type == 1) {
			args.putInt("season_id", id);
		} else {
			args.putInt("id", id);
		}
		fragment.setArguments(args);

		replaceFragment(fragment, "AnimDetailFragment", true);
	}

	/**
	 * Calls refresh on each currently attached fragment that implements Refreshable; others are
	 * skipped.
	 */
	public void refreshDetailFragments() {
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof Refreshable) {
				((Refreshable) f).refresh();
			}
		}
	}

	/**
	 * Drops every cached purchase whose first product id matches, removing through the iterator so
	 * the list can change during the loop; afterwards findPurchaseByProductId returns null for
	 * that id.
	 */
	public void removePurchase(String productId) {
		if(purchases == null) {
			return;
		}
		if(TextUtils.isEmpty(productId)) {
			return;
		}
		for(Iterator<Purchase> it = purchases.iterator(); it.hasNext(); )
		{
			Purchase info = it.next();
			if(productId.equals(info.getProducts().get(0)))
			{
				it.remove();
			}
		}
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public void setFlag(int location, boolean value)
	{
		if(    location > 0
			&& location <= flags.length)
		{
			flags[location -1] = value;
		}

		return;
	}

	/**
	 * Posts to the main looper so the dialog can be requested from any thread; the tag given here
	 * is what onDialogButton and onDialogCancel later match on.
	 */
	public void showInfoDialog(
		final int        _title_id,
		final String     _title_string,
		final DialogButtonType _buttons,
		final String       _tag)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				MessageDialogFragment.newWithMessageString(_title_id, _title_string, android.R.drawable.ic_dialog_info, _buttons)
					.show(getSupportFragmentManager(), _tag);
			}
		});
	}

	/**
	 * Passes the id as a string under "comic_id" and opens tab 0; requestCode 0 matches no case in
	 * handleActivityResult, so the buy screen's result only reaches the superclass.
	 */
	public void launchBuyActivity(int anime_id)
	{
		Intent buy_activity = new Intent(AnimActivity.this, BuyActivity.class);
		buy_activity.putExtra("comic_id", String.valueOf(anime_id));
		buy_activity.putExtra("tab_index", 0);

		requestCode  = 0;
		launcher.launch(buy_activity);
	}

	/**
	 * Forwards to the superclass with the stored requestCode, then: 108 finishes with the same
	 * result code; 107 finishes only if the result code is also 107, passing the data on; 111
	 * notifies the detail fragment on RESULT_OK; 112 relaunches the returned intent as 113; 113
	 * deletes the anime video cache.
	 */
	public void handleActivityResult(ActivityResult activityResult)
	{
		int resultCode = activityResult.getResultCode();
		Intent returnIntent = activityResult.getData();
		Logger2.log("AnimActivity#switchActivityResult mRequestCode is " + requestCode);
		super.onActivityResult(requestCode, resultCode, returnIntent);
		switch(requestCode)
		{
			case 108:
				setResult(resultCode);
				finish();
				break;
			case 107:
				if(resultCode == 107)
				{
					setResult(resultCode, returnIntent);
					finish();
				}
				break;
			case 111:
				if(resultCode == RESULT_OK && getSupportFragmentManager().findFragmentByTag("AnimDetailFragment") != null)
				{
					((AnimDetailFragment)getSupportFragmentManager().findFragmentByTag("AnimDetailFragment")).onDownloadFinished();
				}
				break;
			case 112:
				if(resultCode == RESULT_OK)
				{
					// forward the returned intent as the next request
					requestCode = 113;
					launcher.launch(returnIntent);
				}
				break;
			case 113:
				{
					// Runs once the activity launched from case 112 returns, whatever its result
					// code.
					String path = AppUtils.getAnimeVideoCacheDir(getApplicationContext());
					FileUtils.deleteFile(new File(path));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The list is stored before the superclass call so lookups made during that call already see
	 * it; queryingPurchases is true only for the duration of the call.
	 */
	@Override
	public void onPurchasesQueried(List purchasesList, List products)
	{
		queryingPurchases = true;
		purchases = purchasesList;
		super.onPurchasesQueried(purchasesList, products);
		queryingPurchases = false;
	}

	@Override
	protected ArrayList getDefaultProductIds()
	{
		return productIds;
	}
	@Override
	public String getFlowTitle()
	{
		return getString(2131886342);
	}

	@Override
	public void onBackPressed()
	{
	    // A web view fragment in the container consumes the back press while it still has its own
	    // history; otherwise normal back handling runs.
	    Fragment detail = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if(detail instanceof AbstractWebViewFragment &&
                                 ((AbstractWebViewFragment)detail).goBack())
		{
			// the web view handled the back press
		}
		else
		{
		super.onBackPressed();
		}
	}

	@Override
	@MainThread
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Selects the search tab, restores the saved fields, and only on first creation adds the
		// start fragment: "AnimListFragment" adds a SeasonDetailFragment for "season_id",
		// "AnimDetailFragment" adds a detail fragment with type, id and season_id, and
		// "AnimAllFragment" adds an AnimListFragment.
		bottomNav.getMenu().findItem(R.id.tabSearch).setChecked(true);
		Intent intent = getIntent();
		final int intType = intent.getIntExtra("type", 0);
		final int intId = intent.getIntExtra("id", 0);
		final int intSeason_id = intent.getIntExtra("season_id", 0);
		String screenName = intent.getStringExtra("screen_name");

		if (savedInstanceState != null) {
			loaded         		       = savedInstanceState.getBoolean("loaded", false);
			backIndicator             = savedInstanceState.getBoolean("back_indicator", false);
			retryItem   = (PurchaseItem) savedInstanceState.getSerializable("retry_item");
			retryShowFlag = savedInstanceState.getBoolean("retry_show_flag");
			requestCode = savedInstanceState.getInt("request_code");
		}

		// Check savedInstanceState to find out whether this is the first creation of the Activity or
		// not. If that is the first time, we differentiate the logic. If not, the Android framework
		// will take care of recreating Fragments in the user-interface,
		// so we as developer should not be concerned.

		if (savedInstanceState == null) { 	// first creation
			if (screenName.equals("AnimListFragment")) {
				Fragment fragment = new SeasonDetailFragment();
				Bundle args = new Bundle();
				args.putInt("season_id", intSeason_id);
				fragment.setArguments(args);
				// AnimList
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "AnimListFragment").commit();
			}
			else if (screenName.equals("AnimDetailFragment")) {
				Fragment fragment = new AnimDetailFragment();
				Bundle args = new Bundle();
				args.putInt("type", intType);
				args.putInt("id", intId);
				args.putInt("season_id", intSeason_id);
				fragment.setArguments(args);
				// AnimDetail
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "AnimDetailFragment").commit();
			}
			else if (screenName.equals("AnimAllFragment")) {
				AnimListFragment fragment = new AnimListFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "AnimAllFragment").commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Intent intent = getIntent();
		intent.getBooleanExtra("no_shop_menu", false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item)
	{
		return super.onOptionsItemSelected(_item);
	}

	/**
	 * Purchases are queried only once productIds has been set.
	 */
	@Override
	protected boolean canQueryPurchases() { return productIds != null; }

	/**
	 * Dialogs are matched by tag in a fixed order: a positive click on "buy_button" starts the
	 * detail fragment's purchase, "82" just consumes the click, a positive click on "retry_verify"
	 * verifies retryItem again, and any button on "error" closes the activity; other dialogs go to
	 * the superclass. Returning true marks the click handled.
	 */
	@Override
	public boolean onDialogButton(
		DialogInterface _dialog,
		int             _button)
	{
		if (getSupportFragmentManager().findFragmentByTag("buy_button") != null)
		{
			if(_button == DialogInterface.BUTTON_POSITIVE)
			{
				if(getSupportFragmentManager().findFragmentByTag("AnimDetailFragment") != null)
				{
					((AnimDetailFragment)getSupportFragmentManager().findFragmentByTag("AnimDetailFragment")).purchaseCurrent();
				}
			}
			return true;
		}
		if (getSupportFragmentManager().findFragmentByTag(Integer.toString(82)) != null)
		{
			return true;
		}
		if(getSupportFragmentManager().findFragmentByTag("retry_verify") != null)
		{
			if(_button == DialogInterface.BUTTON_POSITIVE)
			{
				startPurchaseVerify(retryItem);
			}
			return true;
		}
		if(getSupportFragmentManager().findFragmentByTag("error") != null)
		{
			finish();
			return true;
		}

		return super.onDialogButton(_dialog, _button);
	}
}
