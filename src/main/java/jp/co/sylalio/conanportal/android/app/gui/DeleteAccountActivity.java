/*
 * Account deletion screen: its button asks for confirmation, and OK restarts loader 111, a
 * ResultStatusApi, while a progress dialog shows. onDeleteResult hides the progress and picks an
 * outcome: error code 99 shows a non-cancelable already-deleted dialog, an update-required
 * response shows the update dialog, success finishes with result 115 and failure shows an error
 * alert. A bottom navigation bar mirrors the main tabs; tapping one finishes with result 107 and
 * the chosen tab_index.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import jp.co.sylalio.conanportal.android.app.R;

import app.api.portal.ResultStatusApi;
import app.billing.BaseActivity;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.UpdateDialogFragment;
import app.dialog.type.DialogButtonType;
import app.pref.AppUtils;

import app.api.ApiResultLoader;
import androidx.loader.content.Loader;

public class DeleteAccountActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {
	ProgressDialogFragment loadingDialog3 = null;

	BottomNavigationView bottomNav;
	int selectedTab;
	boolean isDeleting;

	@Override
	public String getScreenName() {
		return getString(2131886718);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131558432);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		toolbar.setNavigationIcon(2131231069);
		toolbar.setNavigationOnClickListener(view -> onBackClicked(view));

		// 退会 ボタン
		Button button = (Button) findViewById(R.id.btn);
		button.setOnClickListener(this::showDeleteConfirm);

		// tab_index defaults to 3, which setupBottomNav maps to the my-page item.
		selectedTab = getIntent().getIntExtra("tab_index", 3);
		setupBottomNav();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		switch (id) {
			case 111:
				// Only id 111 yields a loader; any other id returns null.
				return new ResultStatusApi(this, null);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onDeleteResult(loader, (Boolean) data);
	}

	public void onDeleteResult(Loader loader, Boolean data) {
		isDeleting = false;
		showLoading(false);
		int loaderId = loader.getId();
		// Error code 99 is tested before the loader id, so an already-deleted account wins over
		// the update check and the Boolean result.
		if (loader instanceof ApiResultLoader && ((ApiResultLoader)loader).getErrorCode() == 99) {
			// 既にアカウントが削除されている場合
			MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
			builder.setTitle(2131886340)
					.setMessage(getString(2131886967))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setType(DialogButtonType.TYPE_CLOSE)
					.setCancelable(false);
			DialogFragment dialog = builder.build();
			dialog.show(getSupportFragmentManager(), "already_account_delete");
		}
		else if (loaderId == 111) {
			// An update-required response stops here, so the Boolean result is not inspected.
			if (showUpdateDialog(loader)) {
				return;
			}
			if (data) {
				finishAfterDelete();
			} else {
				// エラー
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(2131886340)
						.setMessage(2131886322);
				builder.show();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	private void finishAfterDelete() {
		// Result code 115 marks a completed deletion for the caller.
		setResult(115);
		finish();
	}

	/**
	 * Casts without checking, so the loader must be an ApiResultLoader; the dialog is shown from a
	 * posted Runnable so the fragment transaction runs outside the loader callback.
	 */
	private boolean showUpdateDialog(Loader loader) {
		ApiResultLoader apiResult = (ApiResultLoader) loader;
		if (apiResult.isUpdateRequired()) {
			// アップデートダイアログ
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					DialogFragment dialog = new UpdateDialogFragment();
					dialog.setCancelable(false);
					dialog.show(getSupportFragmentManager(), "update");
				}
			});
			return true;
		}
		return false;
	}

	private void onBackClicked(View v) {
		onBackPressed();
	}

	private void showDeleteConfirm(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(2131886281)
				.setMessage(2131886280);
		// ダイアログ ボタン
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			isDeleting = true;
			showLoading(true);
			LoaderManager.getInstance(this).restartLoader(111, null, this);
		});
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
		});
		builder.show();
	}

	/**
	 * Keeps one dialog reference; hiding dismisses and clears it, and hiding when none is shown
	 * only clears the field.
	 */
	public void showLoading(boolean show) {
		if (show) {
			loadingDialog3 = ProgressDialogFragment.newMessage(2131886559, true);
			loadingDialog3.show(getSupportFragmentManager(), "LoadingDialog");
		} else {
			if (loadingDialog3 != null) {
				loadingDialog3.dismiss();
			}
			loadingDialog3 = null;
		}
	}

	/**
	 * Menu positions 0 to 3 get icons from createTabIcon with the same index; selectedTab then
	 * checks the matching item (0 info, 1 magazine, 2 search, 3 my page), and any other value
	 * checks none.
	 */
	private void setupBottomNav() {
		bottomNav = findViewById(R.id.navigation_bottom);
		bottomNav.setLabelVisibilityMode(2);
		bottomNav.setItemIconTintList(null);
		//イメージをセット
		Menu m = bottomNav.getMenu();
		m.getItem(0).setIcon(createTabIcon(0));
		m.getItem(2).setIcon(createTabIcon(2));
		m.getItem(1).setIcon(createTabIcon(1));
		m.getItem(3).setIcon(createTabIcon(3));
		bottomNav.setItemIconSize(AppUtils.getThumbnailSize(this));
		//タップ時のリスナーを登録
		bottomNav.setOnNavigationItemSelectedListener(this::onTabSelected);
		//選択したタブを選択状態に再設定する。
		switch (selectedTab) {
			case 0:
				bottomNav.getMenu().findItem(R.id.action_info).setChecked(true);
				break;
			case 1:
				bottomNav.getMenu().findItem(R.id.action_magazine).setChecked(true);
				break;
			case 2:
				bottomNav.getMenu().findItem(R.id.action_search).setChecked(true);
				break;
			case 3:
				bottomNav.getMenu().findItem(R.id.action_mypage).setChecked(true);
				break;
		}
	}

	/**
	 * Maps the tapped item to tab_index (info 0, magazine 1, search 2, my page 3) and finishes
	 * with result 107; returning false leaves the checked state to the explicit setChecked call.
	 */
	private boolean onTabSelected(MenuItem item) {
		bottomNav.getMenu().findItem(item.getItemId()).setChecked(true);//TAPした場合、TAB状態を変更しておく。
		Intent intent = new Intent();
		switch (item.getItemId()) {
			case R.id.action_info: {                                    //「お知らせ」タップ時
				intent.putExtra("tab_index", 0);
				break;
			}
			case R.id.action_search: {                                    //「内容で探す」をタップ時
				intent.putExtra("tab_index", 2);
				break;
			}
			case R.id.action_magazine: {                                    //「雑誌」をタップ時
				intent.putExtra("tab_index", 1);
				break;
			}
			case R.id.action_mypage: {                                    //「マイページ」をタップ時
				intent.putExtra("tab_index", 3);
				break;
			}
		}
		//MainActivityへ遷移
		setResult(107, intent);
		finish();
		return false;
	}

	/**
	 * Builds a StateListDrawable with checked and unchecked drawables; an id outside 0 to 3
	 * returns it with no states.
	 */
	private StateListDrawable createTabIcon(int id) {
		StateListDrawable icon = new StateListDrawable();
		switch (id) {
			case 0:
				icon.addState(new int[] { android.R.attr.state_checked }, ResourcesCompat.getDrawable(getResources(), 2131231297, null));
				icon.addState(new int[] { -android.R.attr.state_checked }, ResourcesCompat.getDrawable(getResources(), 2131231296, null));
			case 2:
				icon.addState(new int[] { android.R.attr.state_checked }, ResourcesCompat.getDrawable(getResources(), 2131231295, null));
				icon.addState(new int[] { -android.R.attr.state_checked }, ResourcesCompat.getDrawable(getResources(), 2131231294, null));
			case 1:
				icon.addState(new int[] { android.R.attr.state_checked }, ResourcesCompat.getDrawable(getResources(), 2131231301, null));
				icon.addState(new int[] { -android.R.attr.state_checked }, ResourcesCompat.getDrawable(getResources(), 2131231300, null));
			case 3:
				break;
			default:
				return icon;
		}
		icon.addState(new int[] { android.R.attr.state_checked }, ResourcesCompat.getDrawable(getResources(), 2131231299, null));
		icon.addState(new int[] { -android.R.attr.state_checked }, ResourcesCompat.getDrawable(getResources(), 2131231298, null));
		return icon;
	}
}
