/*
 * Shows the user's stamps in a grid with two modes: in list mode a tap opens the stamp in
 * StampActivity, and in edit mode taps toggle selection and the delete button removes the selected
 * stamps. Two loaders drive it: id 44 fetches the stamp list kept by StampDataManager, and id 42
 * unregisters the selected items. Each loader sets a pending flag, and onLoaderFinished handles
 * only the results it asked for. Results are posted to a main-thread handler, and refreshGrid
 * fills the adapter from StampDataManager after a short delay. Edit mode, scroll position and
 * selected ids survive pauses and recreation, and are reapplied once the adapter is set.
 */
package stamp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiResultLoader;
import app.base.BaseFragment;
import app.billing.BillingActivity;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import androidx.loader.content.Loader;
import app.stamp.StampDataManager;
import app.stamp.StampSelectItem;
import app.stamp.loader.StampLoader;
import app.stamp.task.StampUnregisterTask;
import androidx.loader.app.LoaderManager;
import bookshelf.adapter.SelectableComicAdapter;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;

/*
 * スタンプリストFragment
 */

public class StampListFragment extends BaseFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener,
				LoaderManager.LoaderCallbacks, DialogCallback {

	/**
	 * Static, so it can be set from outside; when true, the next setupViews drops the saved scroll
	 * state and edit mode, then resets the flag.
	 */
	public static boolean skipRestore = false;
	View selectButton;
	View editBar;
	View loadingView;
	boolean editMode = false;
	SelectableComicAdapter adapter = null;
	GridView gridView = null;
	/**
	 * Pending flags for loaders 42 and 44; a loader that finishes while its flag is not set is
	 * ignored.
	 */
	boolean loadPending = false;
	boolean listLoadPending = false;
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Scroll state and selected ids kept until refreshGrid reapplies them.
	 */
	Parcelable scrollState = null;
	ArrayList selections = null;

	/**
	 * インスタンスステートを保存する。
	 * 編集モード、スクロール状態、選択状態を保存。
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("edit_mode", editMode);
		// Prefers the values captured in onPause and reads the live grid and adapter only when
		// none were kept.
		if (scrollState == null && gridView != null) {
			scrollState = gridView.onSaveInstanceState();
		}
		if (scrollState != null) {
			outState.putParcelable("scroll_state", scrollState);
		}
		if (selections == null && adapter != null) {
			selections = adapter.getSelectedIds();
		}
		if (selections != null) {
			outState.putIntegerArrayList("selections", selections);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.check_list_fragment;
	}

	@Override
	protected String getTitle() {
		return getResources().getStringArray(R.array.menu_items)[3];
	}

	/**
	 * UIの初期設定。
	 * ビューの取得と初期化。
	 */
	@Override
	protected void setupViews(Bundle savedInstanceState) {
		super.setupViews(savedInstanceState);

		if (savedInstanceState != null) {
			editMode = savedInstanceState.getBoolean("edit_mode");
			selections = savedInstanceState.getIntegerArrayList("selections");
			scrollState = savedInstanceState.getParcelable("scroll_state");
		}

		// skipRestore overrides any saved state.
		if (skipRestore) {
			scrollState = null;
			skipRestore = false;
			editMode = false;
		}

		// Selections are kept only in edit mode.
		if (!editMode) {
			selections = null;
		}

		gridView = rootView.findViewById(R.id.check_list);
		selectButton = rootView.findViewById(R.id.button_select);
		editBar = rootView.findViewById(R.id.edit_bar);
		loadingView = rootView.findViewById(R.id.loadingview);

		selectButton.setOnClickListener(this);

		rootView.findViewById(R.id.button_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.button_delete).setOnClickListener(this);

		rootView.findViewById(R.id.button_select_all).setVisibility(View.GONE);

		setEditMode(editMode);

		// Uses the list StampDataManager already holds when it has items; otherwise fetches it
		// through loader 44.
		List stampList = StampDataManager.getInstance().getMyStampEditorList();
		if (stampList == null || stampList.size() == 0) {
			loadStampList();
		} else {
			refreshGrid();
		}
	}

	@Override
	public void refresh() {
		loadStampList();
	}

	/**
	 * 各UIイベント処理
	 * 削除ボタン/スタンプ全選択/編集/選択ボタン/キャンセルボタン
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_delete:
				startDeleteTask();
				break;
			case R.id.button_select:
				if (adapter != null && !adapter.isEmpty()) {
					setEditMode(true);
				}
				break;
			case R.id.button_cancel:
				setEditMode(false);
				break;
			case R.id.button_select_all:
				selectAll();
				break;
			default:
				break;
		}
	}

	/**
	 * 削除ボタンのイベント処理。
	 * スタンプ削除ローダーを開始する。
	 */
	private void startDeleteTask() {
		if (!editMode) {
			return;
		}

		// スタンプ削除タスク呼びだし (42: 削除ローダー)
		LoaderManager.getInstance(this).initLoader(42, null, this);

		// Marks the delete result as wanted and shows the loading state until it arrives.
		loadPending = true;
		setBusy(true);
	}

	private void reloadList() {
		refreshGrid();
	}

	/**
	 * ローダー完了時の処理
	 */
	private void onDeleteLoaded(
			final Loader result, Boolean deleted) {
		// Runs on the main thread. For 42, success refreshes the grid and leaves edit mode, while
		// failure shows the task's error and stays in edit mode with the selection intact. For 44
		// the grid reload is posted once more.
		final int lid = result.getId();

		switch (lid) {
			case 42:
				setBusy(false);
				StampUnregisterTask task = (StampUnregisterTask) result;
				if (deleted) {
					refreshGrid();
					setEditMode(false);
				} else {
					//エラーライン
					showErrorDialog(task.getErrorMessage());
				}
				break;
			case 44:
				handler.post(new Runnable() {
					@Override
					public void run() {
						reloadList();
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * 全選択ボタン。
	 * 全アイテムを選択状態にする。
	 */
	private void selectAll() {

		if (!editMode) {
			return;
		}

		List<StampSelectItem> items = adapter.getItems();
		for (StampSelectItem si : items) {
			si.setSelected(true);
		}
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Both loaders deliver a Boolean result.
		onLoaderFinished(loader, (Boolean) data);
	}

	public void onLoaderFinished(final Loader result,
								 final Boolean deleted) {

		// Clears the finished loader's pending flag, so a second delivery of the same result is
		// dropped. A deleted account or status 99 ends the flow with a dialog. Otherwise the
		// result is handled on a later main-loop pass, and the loader is destroyed so the next
		// initLoader with that id starts a fresh load.
		final boolean isList = result.getId() == 44;
		if (isList ? !listLoadPending : !loadPending) {
			return;
		}
		if (isList) {
			listLoadPending = false;
		} else {
			loadPending = false;
		}

		if (dismissIfDeleted(result)) {
			return;
		}

		if (result instanceof ApiResultLoader) {
			ApiResultLoader rl = (ApiResultLoader) result;
			final int statusCode = rl.getStatusCode();

			// This branch destroys the loader itself and never posts onDeleteLoaded, so the grid
			// and edit mode stay as they were.
			if (statusCode == 99) {
				//[エラー]すでに退会済みのユーザーです。
				MessageDialogFragment.Builder builder =
						new MessageDialogFragment.Builder();
				builder.setTitle(R.string.account_error_alert)
						.setMessage(getContext().getString(R.string.login_error_99))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setType(DialogButtonType.TYPE_CLOSE).setCancelable(false);
				builder.build().show(
						getParentFragmentManager(), "already_account_delete");
				setBusy(false);
				loadingView.setVisibility(View.INVISIBLE);
				LoaderManager.getInstance(this).destroyLoader(result.getId());
				return;
			}
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				onDeleteLoaded(result, deleted);
			}
		});

		LoaderManager.getInstance(this).destroyLoader(result.getId());
	}

	/**
	 * ローディング状態設定。
	 */
	protected void setBusy(boolean busy) {
		// The host activity must be a BillingActivity. When busy, its loading dialog is made
		// non-cancelable and is targeted at this fragment.
		BillingActivity a = (BillingActivity) getActivity();
		a.setLoading(busy);
		if (!busy) {
			return;
		}
		final ProgressDialogFragment pdf = a.getLoadingDialog();
		if (pdf != null) {
			pdf.setTargetFragment(this, 104);
			pdf.setCancelable(false);
		}
	}

	protected void loadStampList() {
		// 44: スタンプリストローダー
		LoaderManager.getInstance(this).initLoader(44, null, this);
		listLoadPending = true;
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			// Reads the same saved edit mode, selections and scroll state as setupViews does.
			editMode = savedInstanceState.getBoolean("edit_mode");
			selections = savedInstanceState.getIntegerArrayList("selections");
			scrollState = savedInstanceState.getParcelable("scroll_state");
		}
	}

	/**
	 * 保存したスタンプリストを再ロードする。
	 */
	protected void refreshGrid() {

		// The delayed runnable creates the adapter on first use or swaps in the new list. It then
		// applies the saved selections once and clears them, reapplies edit mode (which needs the
		// adapter for selection mode and the select button), and restores the scroll state.
		loadingView.setVisibility(View.INVISIBLE);

		List stampList = StampDataManager.getInstance().getMyStampEditorList();

		View emptyView = rootView.findViewById(R.id.message_is_empty);
		if (stampList == null || stampList.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.INVISIBLE);

			// アダプタの設定を少し遅らせる
			handler.postDelayed(new Runnable() {
				public void run() {
					if (adapter == null) {
						adapter = new SelectableComicAdapter(
								getActivity().
										getLayoutInflater(),
								StampDataManager.getInstance().getMyStampEditorList());
						gridView.setAdapter(adapter);
						gridView.setOnItemClickListener(StampListFragment.this);
					} else {
						adapter.setItems(StampDataManager.getInstance().getMyStampEditorList());
						adapter.notifyDataSetChanged();
					}

					if (selections != null) {
						adapter.selectItems(selections);
						selections = null;
					}

					setEditMode(editMode);

					if (scrollState != null) {
						gridView.onRestoreInstanceState(scrollState);
					}

				}
			}, 5);
		}
	}

	@Override
	public void onDestroy() {
		// Only a pending delete loader is cancelled here.
		if (loadPending) {
			Loader loader = LoaderManager.getInstance(this).getLoader(42);
			if (loader != null)
				loader.cancelLoad();
		}
		super.onDestroy();
	}

	/**
	 * タイル選択のイベント処理。
	 * リスト状態、編集状態かによって選択状態を反映。
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// List mode passes the stamp id to the host StampActivity. Edit mode flips the item's
		// selection and updates only that item's checkbox instead of refreshing the grid.
		StampSelectItem item = adapter.getItem(position);
		if (!editMode) {
			StampActivity a = (StampActivity) getActivity();
			a.onStampSelected(item.getId());
			return;
		}
		item.setSelected(!item.selected);
		adapter.updateCheckBox(view, item.selected);

	}

	/**
	 * 編集ステータスをセット。
	 * true:編集モード/false:リストモード
	 */
	protected void setEditMode(boolean editMode) {
		// The select button is visible only in list mode with at least one item; the edit bar is
		// visible only in edit mode.
		this.editMode = editMode;
		if (adapter != null) {
			adapter.setSelectionMode(editMode);
		}
		if (editMode) {
			selectButton.setVisibility(View.INVISIBLE);
			editBar.setVisibility(View.VISIBLE);
		} else {
			if (adapter == null || adapter.getCount() == 0) {
				selectButton.setVisibility(View.INVISIBLE);
			} else {
				selectButton.setVisibility(View.VISIBLE);
			}
			editBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Captures scroll position and selection so onSaveInstanceState and the next refreshGrid
		// can restore them.
		if (gridView == null) {
			scrollState = null;
		} else {
			scrollState = gridView.onSaveInstanceState();
		}
		if (adapter == null) {
			selections = null;
		} else {
			selections = adapter.getSelectedIds();
		}
	}


	/**
	 * ローダーを生成する。
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle loadArgs) {
		// The delete loader receives the adapter's current items, so the adapter must exist before
		// startDeleteTask; any other id gets null.
		if (id == 42) {
			return new StampUnregisterTask(
					getContext(), adapter.getItems());
		} else if (id == 44) {
			return new StampLoader(getContext());
		} else {
			return null;
		}
	}

	@Override
	public void onLoaderReset(Loader arg0) {
	}

	@Override
	public void resetView() {

		// Scrolls the grid back to the top on a later pass of the root view's queue, and clears
		// the saved scroll state and edit mode so they are not restored.
		rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				gridView.setSelection(0);
				rootView.invalidate();
			}
		}, 1);

		skipRestore = false;
		scrollState = null;
		setEditMode(false);
	}

	@Override
	protected void showErrorDialog(String msg) {
		// Registers this fragment as the activity's dialog callback and turns off finish-on-cancel
		// before showing the error; onDialogCancel turns it back on.
		StampActivity c = (StampActivity) getActivity();
		c.setDialogCallback(this);
		c.setFinishOnCancel(false);
		super.showErrorDialog(msg);
	}

	@Override
	public void onDialogCancel(DialogInterface dialog) {
		StampActivity c = (StampActivity) getActivity();
		if (c != null) {
			c.setFinishOnCancel(true);
		}
	}


	@Override
	public boolean onDialogButton(DialogInterface dialog, int button) {
		return true;
	}

	/**
	 * Returns true when the loader reports a deleted account. The cleanup is then posted to the
	 * main thread: it clears loadPending, ends the busy state and calls handleDeletedAccount.
	 */
	protected boolean dismissIfDeleted(final Loader loader) {
		if ((loader instanceof ApiResultLoader)) {
			if (((ApiResultLoader) loader).getStatusCode() == ApiResultLoader.STATUS_ACCOUNT_DELETED) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadPending = false;
						setBusy(false);
						handleDeletedAccount();
					}
				});
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
