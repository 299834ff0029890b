/*
 * Keeps the screen on while a WebPageFragment, given the "id" and "url" extras, does its work,
 * then hands a playable location back to the caller. returnVideoUri ends the activity with
 * RESULT_OK and an intent for ExoPlayerActivity whose "uri" extra joins directory and file name.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.billing.BaseActivity;
import app.web.WebPageFragment;

import jp.co.obraria.android.movieplayerlib.activity.ExoPlayerActivity;

public class AnimZipLoadingActivity extends BaseActivity
{
	protected String videoUrl = null;
	protected int contentId = 0;
	@Override
	public String getScreenName()
	{
		return null;
	}

	/**
	 * Joins with a slash, so "/a" and "v.mp4" give "/a/v.mp4".
	 */
	public void returnVideoUri(String unzipdir, String filename)
	{
		Intent intent = new Intent(getApplicationContext(), ExoPlayerActivity.class);
		intent.putExtra("uri", unzipdir + "/" + filename);
		setResult(RESULT_OK, intent); // returnVideoUri
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(2131558434);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Fragment fragment = new WebPageFragment();

		Intent intent = getIntent();
		contentId = intent.getIntExtra("id",0);
		videoUrl = intent.getStringExtra("url");

		Bundle args = new Bundle();
		args.putInt("id", contentId);
		args.putString("url", videoUrl);

		fragment.setArguments(args);
		replaceFragment(fragment, WebPageFragment.class.getSimpleName(), true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		videoUrl = null;
		// Clears the keep-screen-on flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
