/*
 * Downloads an anime's zip archive behind a loading screen and records its expiry in the local
 * store. onFragmentReady reads the anime from ConanStore by the "anim_id" extra and works out the
 * zip path; startLoad either reuses an existing zip or dispatches a PlainApiTask that reports back
 * through onProgress and onResult. A successful result saves an ExpireItem with the path and waits
 * for the minimum display time before onLoadFinished returns RESULT_OK; a failed one deletes any
 * partial zip first.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.api.error.ApiCallback;
import app.api.error.ApiSchemeException;
import app.billing.LoadingActivity;
import app.util.DateUtil;
import app.db.ConanStore;
import app.downloader.DownloadTask;
import app.pref.AppUtils;
import app.api.ApiTaskBase;
import app.api.PlainApiTask;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import jp.co.sylalio.conanportal.android.app.model.AnimItem;
import jp.co.sylalio.conanportal.android.app.model.ExpireItem;

public class AnimLoadingActivity extends LoadingActivity implements ApiCallback
{
	AnimItem    animItem = null;
	DownloadTask    downloadTask;
	String      downloadPath = null;
	String      pendingPath = null;
	int         animId = 0;
	String      binaryUrl = null;
	boolean		downloadStarted = false;
	String      message;

	/**
	 * Equals 1,000,000 and is added to animItem.expired before it is formatted as the stored
	 * expiry date.
	 */
	private final long expireOffset = (long)(1000 * 1000);

	/**
	 * Creates or updates the stored expiry for animId: a new record gets the offset date, or null
	 * when expired is 0, while an existing record keeps its old date when expired is 0. The
	 * download path is saved in every case.
	 */
	private void saveExpireItem()
	{
		ConanStore db = new ConanStore(this);
		db.openWritable();

		ExpireItem expire = db.getExpire(animId);
		if(expire == null)
		{
			if(animItem.expired != 0)
			{
				expire = new ExpireItem(animId, DateUtil.format(animItem.expired + expireOffset));
			}
			else
			{
				expire = new ExpireItem(animId, null);
			}
		}
		else
		{
			if(animItem.expired != 0)
			{
				expire.expireDate = DateUtil.format(animItem.expired + expireOffset);
			}
		}
		expire.setDlPath(downloadPath);
		db.saveExpire(expire);
		db.close();
	}

	@Override
	public void onSessionExpired()
	{
		showUpdateDialog();
	}

	@Override
	public void onProgress(int type, int progress)
	{
		// Stretches values below 100 by 10/9, so 45 becomes 50 and 90 becomes 100; exactly 100
		// passes through unchanged.
		int p = (progress != 100) ? (int)(progress * 10.0f/9.0f) : 100;
		super.onProgress(type, p);
	}

	@Override
	public void onCancelled()
	{
		Toast.makeText(this, 2131886227, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onStopWork()
	{
		// Cancels a running download and drops the reference, which also makes showError skip its
		// dialog.
		if(downloadTask != null)
		{
			downloadTask.cancel();
		}
		downloadTask = null;
	}

	@Override
	protected String getErrorMessage()
	{
		return this.message;
	}

	@Override
	protected int getLoadingType()
	{
		return 2;
	}

	@Override
	protected void onFragmentReady()
	{
		Intent intent = getIntent();
		animId = intent.getIntExtra("anim_id", 0);

		ConanStore db = new ConanStore(this);
		db.openWritable();
		animItem = db.getAnim(animId);
		db.close();

		if(animItem == null)
		{
			finish();
			return;
		}
		binaryUrl = animItem.binary_url;
		downloadPath = AppUtils.getAnimeZipPath(this, animId);
		this.setMinDisplayMillis(3000L);
	}

	@Override
	protected void showError()
	{
		// With no download task, as when the zip already existed, no error is shown.
		if (downloadTask == null)
		{
			return;
		}

		super.showError();
	}

	@Override
	protected void startLoad()
	{
		// An existing zip counts as a finished download and reports success 5 ms later; otherwise
		// the download is dispatched, and a scheme error reports failure on the main thread.
		File zip = new File(downloadPath);
		if (zip.exists())
		{
			downloadStarted = true;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					onResult(true);
				}
			}, 5);
			return;
		}

		try
		{
			downloadTask = new PlainApiTask(this, binaryUrl);
			downloadTask.setCallback(this);
			downloadTask.setProgressListener(this);
			((ApiTaskBase) downloadTask).dispatch(animId, binaryUrl, downloadPath);
		}
		catch (ApiSchemeException e)
		{
			e.printStackTrace();
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					onResult(false);
				}
			});
		}

		this.message = getString(2131886306);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		String url = AppUtils.buildUri(
			this.getApplicationContext(),
			getString(2131886838));
		setLoadingMessage(url);
	}

	@Override
	protected void onLoadFinished()
	{
		setResult(RESULT_OK, null);
		finish();
	}

	@Override
	public void onResult(boolean success)
	{
		if (success)
		{
			saveExpireItem();
			updateProgress(100, 100);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					waitForMinimum(true);
				}
			}, 5);
		}
		else
		{
			File zip = new File(downloadPath);
			if (zip.exists())
			{
				zip.delete();
			}

			waitForMinimum(success);
		}
	}
}
