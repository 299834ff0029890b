/*
 * My-page tab host: it places a MyPageFragment on first creation, forwards dialog events to it and
 * opens sub-screens through one ActivityResultLauncher. Because one launcher serves every screen,
 * each launch method sets pendingRequestCode first and onActivityResultReceived branches on it to
 * read the result code. isLoaded and backIndicatorShown go into the instance-state Bundle on save
 * and are read back in onCreate.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.billing.TabActivity;
import app.dialog.type.DialogCallback;
import app.favor2.MyPageFragment;
import app.log.Logger2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import jp.co.sylalio.conanportal.android.app.R;

public class MyPageActivity extends TabActivity implements DialogCallback {
	boolean isLoaded = false;
	boolean backIndicatorShown = false;
	public int pendingRequestCode;
	public ActivityResultLauncher<Intent> resultLauncher;

	@Override
	public String getScreenName() {
		return null;
	}

	public MyPageActivity() {
		// Registered in the constructor because registerForActivityResult must be called before
		// the activity reaches STARTED.
		resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						onActivityResultReceived(result);
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			isLoaded = savedInstanceState.getBoolean("loaded", false);
			backIndicatorShown = savedInstanceState.getBoolean(indicatorKey, false);
		}

		// Only on first creation; after recreation the fragment manager restores the existing
		// MyPageFragment under its tag.
		if (savedInstanceState == null) {
			showMyPageFragment();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		doRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		doSaveInstanceState(outState);
	}

	// RestoreStateをhookしたい場合必要
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
		doRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		doSaveInstanceState(outState);
	}

	private void doRestoreInstanceState(Bundle savedInstanceState) {
		Logger2.log(getClass().getSimpleName() + ":doRestoreInstanceState");
	}

	/**
	 * Initialized at construction, so onCreate can read it even though it is declared further
	 * down.
	 */
	final String indicatorKey = "back_indicator";

	private void doSaveInstanceState(Bundle outState) {
		Logger2.log(getClass().getSimpleName() + ":doSaveInstanceState");

		outState.putBoolean("loaded", isLoaded);
		outState.putBoolean(indicatorKey, backIndicatorShown);
	}

	private MyPageFragment getPageFragment() {
		MyPageFragment fragment = (MyPageFragment) getSupportFragmentManager().findFragmentByTag("MyPageFragment");
		return fragment;
	}

	@Override
	public void onDialogCancel(DialogInterface dialog) {
		MyPageFragment fragment = getPageFragment();
		if (fragment != null) {
			// A cancel reaches the fragment as a click with button 0.
			fragment.onErrorDialogClick(dialog, 0);
		} else {
			super.onDialogCancel(dialog);
		}
	}

	@Override
	public boolean onDialogButton(DialogInterface dialog, int button) {
		// The already_account_delete dialog takes priority over the fragment and restarts the app.
		if (getSupportFragmentManager().findFragmentByTag("already_account_delete") != null) {
			restartApp();
			return true;
		}
		MyPageFragment fragment = getPageFragment();
		if (fragment != null) {
			fragment.onErrorDialogClick(dialog, button);
			return true;
		}
		return super.onDialogButton(dialog, button);
	}

	public void showMyPageFragment() {
		getSupportFragmentManager().beginTransaction().replace(R.id.webFragmentContainer, new MyPageFragment(), "MyPageFragment").commit();
	}

	public void launchMemberShip() {
		Intent intent = new Intent(this, MemberShipActivity.class);
		pendingRequestCode = 123;
		resultLauncher.launch(intent);
	}

	// お気に入りキャラクター説明画面表示
	public void launchFavorCharaIntroduction() {
		Intent intent = new Intent(getApplicationContext(), FavorCharaIntroductionActivity.class);
		pendingRequestCode = 127;
		resultLauncher.launch(intent);
	}

	/**
	 * isMybook picks the member-change intent under code 118, whose RESULT_OK reloads the page;
	 * otherwise the plain subscription info screen under 117.
	 */
	public void launchSubscriptionInfo(boolean isMybook) {

		if (isMybook) {
			pendingRequestCode = 118;
			resultLauncher.launch(SubscriptionInfoActivity.createMemberChangeIntent(this));


		} else {
			pendingRequestCode = 117;
			resultLauncher.launch(SubscriptionInfoActivity.createIntent(this));
		}
	}

	/**
	 * Result 108 from any screen finishes this one with the same code. For codes 107, 123 and 117,
	 * and again for 127, 128 and 129, handleResult gets the first chance; after that 105 cancels,
	 * 113 opens membership and 114 the favourite-character introduction. Code 118 only reloads the
	 * fragment on RESULT_OK.
	 */
	public void onActivityResultReceived(ActivityResult result) {
		int resultCode = result.getResultCode();
		Intent data = result.getData();
		if (resultCode == 108) {
			setResult(resultCode);
			finish();
			return;
		}
		if (pendingRequestCode == 107 || pendingRequestCode == 123 || pendingRequestCode == 117) {
			if (handleResult(resultCode, data)) {
				return;
			}
			if (resultCode == 105) {
				finishWithCancel();
			} else if (resultCode == 113) {
				launchMemberShip();
			} else if (resultCode == 114) {

				// お気に入りキャラ説明画面表示
				launchFavorCharaIntroduction();
			}
			return;
		}
		if (pendingRequestCode == 118) {
			if (resultCode == RESULT_OK) {
				MyPageFragment fragment = getPageFragment();
				if (fragment != null) {
					fragment.reload();
				}
			}
			return;
		}
		switch (pendingRequestCode) {
			case 127:
			case 128:
			case 129:
				if (handleResult(resultCode, data)) {
					return;
				}
				if (resultCode == 105) {
					finishWithCancel();
				} else if (resultCode == 113) {
					launchMemberShip();
				} else if (resultCode == 114) {
					launchFavorCharaIntroduction();
				}
				break;
		}
	}
}
