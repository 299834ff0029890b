/*
 * Prepares a comic for the viewer screen behind a loading display: it builds a ComicData from the
 * launching Intent, fetches or reuses its ZIP, lists and preloads the page images, then returns
 * them to the caller. onFragmentReady resolves comicData, from a parcelled comic_data extra or
 * from comic_id plus other extras, and stores it through ComicCache. startLoad then reuses an
 * existing file at cashPath or starts a stream or file task whose outcome arrives in onResult.
 * onResult hands the comic to the shared ImageLoader and waits out the minimum display time;
 * onLoadFinished packs pages and comic into the result Intent, while statusMessage is what
 * getErrorMessage reports on failure.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import app.api.error.ApiCallback;
import app.api.error.ApiSchemeException;
import app.billing.LoadingActivity;
import app.db.ConanStore;
import app.downloader.DownloadTask;
import app.log.Logger2;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.preload.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import jp.co.obraria.android.comicviewer.model.CampaignData;
import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.obraria.android.comicviewer.model.EpisodeData;
import jp.co.obraria.android.comicviewer.model.TrialData;
import jp.co.sylalio.conanportal.android.app.model.ExpireItem;

import cache.ComicCache;

import comicloader.FileComicJob;
import comicloader.FileComicTask;
import comicloader.StreamComicJob;
import comicloader.StreamComicTask;

public class ComicLoadingActivity extends LoadingActivity implements ApiCallback {
	boolean started = false;
	ComicData comicData;
	boolean isTemporary;
	boolean isStreamed;
	DownloadTask loader;
	ArrayList pagePaths;
	String statusMessage;

	@Override
	protected int getLoadingType() {
		return 1;
	}

	@Override
	public void onSessionExpired() {
		showUpdateDialog();
	}

	@Override
	public void onProgress(int targetId, int percentage) {
		// Stretches task progress so that 90 already fills the bar: 45 becomes (int)(45*10f/9) =
		// 50, 90 becomes 100, and 100 is passed unchanged.
		super.onProgress(targetId, percentage==100 ? 100 : (int) (percentage*10f/9));
	}

	@Override
	public void onCancelled() {
		Toast.makeText(this, 2131886227, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onStopWork() {
		if(loader != null) {
			loader.cancel();
		}
		// Cleared so that a later cancel request is ignored by onDialogCancel.
		loader = null;
	}

	@Override
	protected String getErrorMessage() {
		return statusMessage;
	}

	// 読み込み処理が始まっていない場合は何もしない
	@Override
	public void onDialogCancel(DialogInterface dialog) {
		if (loader == null) {
			return;
		}
		super.onDialogCancel(dialog);
	}

	@Override
	protected void onFragmentReady() {
		ComicCache comicCache = new ComicCache(this);
		comicCache.open();

		Intent intent = getIntent();

		// A parcelled comic is always read from a local file; a missing cashPath is filled with
		// the comic ZIP path and saved so later launches find it.
		if (intent.hasExtra("comic_data")) {
			comicData = intent.getParcelableExtra("comic_data");

			// ファイル利用のみ
			isStreamed = false;
			isTemporary = false;
			if(comicData.cashPath == null) {
				comicData.cashPath = AppUtils.getComicZipPath(this, comicData.id);
				comicCache.saveComic(comicData);
			}

		} else {
			int comicId = intent.getIntExtra("comic_id", 0);
			// A comic_id of 0, meaning absent or invalid, ends the screen with result 101; the
			// cache is closed here because the close below is skipped.
			if (comicId == 0) {
				Logger2.log("ComicLoadingActivity::comicIdが不正です。");
				setResult(101);
				comicCache.close();
				finish();
				return;
			}
			loadComicFromIntent(comicCache, intent, comicId);
		}

		comicCache.close();

		// Runs after comicData is resolved because saveExpireDate keys the record on comicData.id.
		if (intent.hasExtra("expire")) {
			String expire = intent.getStringExtra("expire");
			saveExpireDate(expire);
		}

		setMinDisplayMillis(3000L);
	}

	/**
	 * Resolves comicData for the comic_id path: campaign comics and saved episodes reuse their
	 * cached record when one exists, while trial comics always start from a new TrialData. The
	 * shared extras are then applied, and only campaign and episode records are written back, so
	 * trial data is never persisted here.
	 */
	private void loadComicFromIntent(ComicCache comicCache, Intent intent, int comicId) {
		int groupId = intent.getIntExtra("group_id", 0);
		boolean openSinglePage = intent.getBooleanExtra("spread_flag", false);
		String title = intent.getStringExtra("title");
		String binaryUrl = intent.getStringExtra("binary_url");

		if (intent.getBooleanExtra("campaign", false)) {
			// 併売無料キャンペーン
			// ファイル利用のみ
			isStreamed = false;
			isTemporary = false;
			comicData = comicCache.getCampaign(comicId);
			if (comicData == null) {
				comicData = new CampaignData();
				comicData.id = comicId;
			}
			if (comicData.cashPath == null) {
				comicData.cashPath = AppUtils.getComicZipPath(this, comicData.id);
			}
			comicData.title = title;
		} else {
			// Non-campaign comics are streamed unless marked temp, so isStreamed and isTemporary
			// are never both true.
			isTemporary = intent.getBooleanExtra("temp", false);
			isStreamed = !isTemporary;

			if (isTemporary) {
				// 仮パス
				comicData = new TrialData();
				comicData.id = comicId;
				if (TextUtils.isEmpty(title)) {
					comicData.title = getString(2131886211);
				} else {
					comicData.title = title;
				}
				comicData.cashPath = AppUtils.getTrialZipPath(this, comicData.id);

				// その都度DLする
				File file = new File(comicData.cashPath);
				// Removing the old trial ZIP keeps startLoad's existing-file shortcut from reusing
				// it, forcing a fresh download.
				if (file.exists()) {
					file.delete();
					Logger2.log("TrialData キャッシュを削除しました");
				}

			} else {
				// 保存分
				comicData = comicCache.getEpisode(comicId);
				if (comicData == null) {
					comicData = new EpisodeData();
					comicData.id = comicId;
				}

				comicData.title = title;
				if (comicData.cashPath == null) {
					comicData.cashPath = AppUtils.getEpisodeZipPath(this, comicData.id);
				}
			}
		}

		comicData.group_id = groupId;
		comicData.binary_url = binaryUrl;
		comicData.openSinglePage = openSinglePage;
		// コンテンツ読み込みInfoデータ保存
		if (comicData instanceof EpisodeData) {
			comicCache.saveEpisode((EpisodeData) comicData);
		} else if (comicData instanceof CampaignData) {
			comicCache.saveCampaign((CampaignData) comicData);
		}
	}

	/**
	 * An existing file at cashPath skips downloading: onResult(true) is posted 5 ms later on the
	 * main looper so it runs after startLoad returns. Otherwise a stream or file task starts with
	 * this activity as callback and progress listener. An ApiSchemeException at start fails at
	 * once through onResult(false).
	 */
	@Override
	protected void startLoad() {
		File file = new File(comicData.cashPath);
		if (file.exists()) {
			started = true;
			// 実質はすぐonResultと同じですが、とりあえず1tick(5ms)待つ
			new Handler(Looper.getMainLooper()).postDelayed(this::startLoading, 5);
			return;
		} else if(isStreamed) {

			try {
				// Setting loader also makes onDialogCancel honour cancel requests from now on.
				loader = new StreamComicTask(this);
				loader.setCallback(this);
				loader.setProgressListener(this);

				((StreamComicJob) loader).start(comicData);
			} catch (ApiSchemeException e) {
				e.printStackTrace();
				statusMessage = getString(2131886306);
				onResult(false);
			}

		} else {
			try {
				loader = new FileComicTask(this);
				loader.setCallback(this);
				loader.setProgressListener(this);

				((FileComicJob) loader).start(comicData, isTemporary);
			} catch (ApiSchemeException e) {
				e.printStackTrace();
				statusMessage = getString(2131886306);
				onResult(false);
			}
		}

		// Set after the task starts so getErrorMessage has text if the task later reports failure.
		statusMessage = getString(2131886306);
	}

	@Override
	public void onStart() {
		super.onStart();
		setLoadingMessage(AppUtils.buildUri(getApplicationContext(), getString(2131886859)));
	}

	/**
	 * On success the ImageLoader lists the extracted JPG pages, stores the count in pageNum and
	 * preloads them from the bookmark; the wait ends with true only when the listener gets
	 * LoadResult.NONE. On failure the partial ZIP is deleted so a retry does not reuse it.
	 */
	@Override
	public void onResult(boolean success) {
		if (success) {

			ImageLoader loader = ImageLoader.getInstance(getApplicationContext());
			loader.setComicData(comicData);
			// Clear-on-load stays on until the first NONE result saves the disk-cache-cleared
			// flag.
			loader.setClearOnLoad(!(new AppSettings(getApplicationContext()).isDiskCacheCleared()));
			loader.setListener(new ImageLoader.LoadListener() {
				@Override
				public void onLoadResult(final ImageLoader.LoadResult result) {
					if (result == ImageLoader.LoadResult.NONE) {
						// 一旦クリアを実行したフラグを保存
						new AppSettings(getApplicationContext()).setDiskCacheCleared(true);

						// 進捗更新
						updateProgress(100, 100);

						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								waitForMinimum(true);
							}
						}, 5);	// 上とスタイル合わせで5ms待つ

					} else {
						statusMessage = getString(2131886305);
						waitForMinimum(false);
					}
				}

				@Override
				public String getZipPassword() {
					return AppUtils.getTertiaryHost();
				}
			});
			// ZIPファイル解凍完了
			pagePaths = loader.listJpgFiles();
			// An empty or null page list counts as failure, with the same message as a failed
			// preload.
			if (pagePaths == null || pagePaths.size() == 0) {
				// ファイル無し
				statusMessage = getString(2131886305);
				waitForMinimum(false);
			} else {
				comicData.pageNum = pagePaths.size();

				loader.preload((String []) pagePaths.toArray(new String[0]), comicData.bookmark);
			}

			// Shows 95 of 100 once preload is handed the pages; the NONE branch of the listener
			// sets 100.
			updateProgress(95, 100);

		} else {
			// ZIPファイル解凍失敗
			// 中途ファイルの削除
			File file = new File(comicData.cashPath);
			if (file.exists()) {
				file.delete();
			}

			waitForMinimum(false);
		}
	}

	@Override
	protected void onLoadFinished() {
		// is_free is true for trial and streamed comics and false for comics read only from file.
		Intent intent = new Intent(getApplicationContext(), ComicActivity.class);
		intent.putExtra("path_data", pagePaths);
		intent.putExtra("comic_data", comicData);
		intent.putExtra("is_free", isTemporary || isStreamed);
		intent.putExtra("add_lastpage", 2);

		// 遷移元にcomicActivity起動時のExtraを引き継ぐ
		Intent thisIntent = getIntent();
		// The viewer_finish_param extra is passed back under the key finish_param.
		if (thisIntent.hasExtra("viewer_finish_param")) {
			intent.putExtra("finish_param", thisIntent.getStringExtra("viewer_finish_param"));
		}

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Updates the stored expiry for comicData.id, or creates it when none exists, then closes the
	 * store.
	 */
	private void saveExpireDate(String expireDate) {
		ConanStore store = new ConanStore(this);
		store.openWritable();
		ExpireItem item = store.getScheduleExpire(comicData.id);
		if (item == null) {
			item = new ExpireItem(comicData.id, expireDate);
		} else {
			item.expireDate = expireDate;
		}
		store.saveScheduleExpire(item);
		store.close();
		Logger2.log("ExpireData saved:comicId=" + comicData.id + ",expire=" + expireDate);
	}

	/**
	 * 処理開始
	 */
	private void startLoading() {
		onResult(true);
	}
}
