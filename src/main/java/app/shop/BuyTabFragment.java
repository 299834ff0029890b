/*
 * Shows the buy tab's menu of purchase entries and, at start, runs one release-status request that
 * decides whether the movie-comics entry is shown. initView turns on progress, starts loader 110
 * and wires each entry to onClick. onCreateLoader builds a ReleaseStatusApi for "movie_comics",
 * and onLoadFinished passes its Boolean result to handleBuyResult. handleBuyResult screens out a
 * finishing activity, a required update and a deleted account, then posts showBuyResult to the
 * main thread and destroys the loader. Taps and the maintenance dialog act through the hosting
 * BuyActivity, which each of these methods casts getActivity() to.
 */
package app.shop;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;

import app.api.ApiResultLoader;
import app.api.portal.ReleaseStatusApi;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import androidx.loader.content.Loader;
import app.web.BaseFragment;

import jp.co.sylalio.conanportal.android.app.R;

import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.gui.ShelfActivity;

public class BuyTabFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks, DialogCallback {

    /**
     * Created in initView; handleBuyResult posts to it, so results must not arrive before initView
     * has run.
     */
    protected Handler mainHandler;

    @Override
    public void onDialogCancel(DialogInterface dialogInterface) {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_buy_tab;
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_buy);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        mainHandler = new Handler(Looper.getMainLooper());
        setProgressVisible(true);
        // initLoader reuses a live loader with this id if there is one, and otherwise calls
        // onCreateLoader; the result arrives in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(LOAD_MOVIE_COMICS_LOADER_ID, null, this);
        rootView.findViewById(R.id.popular_buy_location).setOnClickListener(this);
        rootView.findViewById(R.id.buy_conan).setOnClickListener(this);
        rootView.findViewById(R.id.history_buy_location).setOnClickListener(this);
        rootView.findViewById(R.id.buy_movie_comics).setOnClickListener(this);
        rootView.findViewById(R.id.buy_stamp).setOnClickListener(this);
        rootView.findViewById(R.id.check_challenge_buy).setOnClickListener(this);
        rootView.findViewById(R.id.buy_gift).setOnClickListener(this);
        rootView.findViewById(R.id.buy_challenge).setOnClickListener(this);

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleBuyResult(loader, (Boolean) data);
    }

    /**
     * resultCode must be a non-null Boolean, because showBuyResult unboxes it.
     */
    public void handleBuyResult(Loader loader, Boolean resultCode) {
        BuyActivity activity = (BuyActivity) getActivity();
        if (null == activity || activity.isFinishing()) {
            return;
        }
        // These early returns (finishing activity, required update, deleted account) leave the
        // loader alive and the progress indicator on, as initView set it.
        if (activity.showUpdateIfRequired(loader)) {
            return;
        }

        if (loader instanceof ApiResultLoader && ((ApiResultLoader) loader).getResultCode() == ApiResultLoader.STATUS_ACCOUNT_DELETED) {
            MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
            builder.setTitle(R.string.notice_title)
                    .setMessage(getContext().getString(R.string.notice_already_account_delete))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setType(DialogButtonType.TYPE_CLOSE)
                    .setCancelable(false);
            // showBuyResult is skipped on this path, so the movie-comics entry keeps the
            // visibility it has in the layout.
            builder.build().show(getParentFragmentManager(), "already_account_delete");
            return;
        }
        // The UI update runs on a later main-thread pass, after destroyLoader below. The lambda
        // keeps the loader reference and reads its results at that point.
        mainHandler.post(() -> {
            showBuyResult(loader, resultCode, BuyTabFragment.this);
        });
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    /**
     * The loader must be a ReleaseStatusApi, which onCreateLoader guarantees for the only id this
     * fragment starts. On success, getMovieComicsRelease alone decides the entry: true shows it
     * and false removes it from the layout. On failure, STATUS_MAINTENANCE gets a blocking dialog
     * and any other code gets a generic server-error message.
     */
    private void showBuyResult(Loader loader, Boolean resultCode, BuyTabFragment callback) {
        ReleaseStatusApi api = (ReleaseStatusApi) loader;
        setProgressVisible(false);
        if (resultCode) {
            if (api.getMovieComicsRelease()) {
                rootView.findViewById(R.id.buy_movie_comics).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.buy_movie_comics).setVisibility(View.GONE);
            }
        } else {
            if (api.getResultCode() == ApiResultLoader.STATUS_MAINTENANCE) {
                String message = api.getErrorMessage();
                // A null or empty server message falls back to the unknown-error string, so the
                // dialog never shows blank text.
                if (TextUtils.isEmpty(message)) {
                    message = getString(R.string.error_message_unknown_error);
                }

                MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
                builder.setTitle(R.string.notice_title)
                        .setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setType(DialogButtonType.TYPE_CLOSE)
                        .setCancelable(false);

                MessageDialogFragment dialog = builder.build();

                // Sets this fragment as the target with request code 300. onDialogButton below is
                // this fragment's DialogCallback handler for the dialog's button.
                dialog.setTargetFragment(callback, 300);
                dialog.show(getParentFragmentManager(), ReleaseStatusApi.class.getSimpleName());

            } else {
                showMessage(getString(R.string.error_server_error));
            }
        }
    }

    /**
     * Each wrapper here casts getActivity() to BuyActivity and calls one of its methods, so the
     * fragment must be attached to a BuyActivity or the cast throws.
     */
    protected void restorePurchases() {
        ((BuyActivity) getActivity()).startAnimActivity();
    }

    protected void openShelfPage() {
        ((BuyActivity) getActivity()).showChallengeBuy();
    }

    protected void openBuyPage(int type) {
        ((BuyActivity) getActivity()).showComicBuyList(type);
    }

    protected void openCampaignPage() {
        ((BuyActivity) getActivity()).showScheduleStampBuy();
    }

    protected void openGiftPage() {
        ((BuyActivity) getActivity()).showStampBuyList();
    }


    /**
     * Each view id maps to one wrapper; for example, tapping buy_movie_comics calls
     * openBuyPage(13), which passes 13 to showComicBuyList. The wrapper names do not follow the
     * ids: buy_stamp runs restorePurchases and check_challenge_buy runs openGiftPage. Ids without
     * a case do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popular_buy_location:
                openBuyPage(1);
                break;
            case R.id.buy_conan:
                openBuyPage(2);
                break;
            case R.id.buy_movie_comics:
                openBuyPage(13);
                break;
            case R.id.history_buy_location:
                openBuyPage(3);
                break;
            case R.id.buy_stamp:
                restorePurchases();
                break;
            case R.id.buy_gift:
                openCampaignPage();
                break;
            case R.id.buy_challenge:
                openShelfPage();
                break;
            case R.id.check_challenge_buy:
                openGiftPage();
                break;
        }
    }


    /**
     * Must match the case in onCreateLoader, or onCreateLoader returns null.
     */
    private static final int LOAD_MOVIE_COMICS_LOADER_ID = 110;


    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case LOAD_MOVIE_COMICS_LOADER_ID:
                loader = new ReleaseStatusApi(getContext(), "movie_comics");
                break;
            default:
                break;
        }
        return loader;
    }

    /**
     * Ignores requestCode and which button was pressed. It opens ShelfActivity with the
     * maintenanceKey extra set to true, then finishes the buy activity.
     */
    @Override
    public boolean onDialogButton(DialogInterface dialog, int requestCode) {
        BuyActivity activity = (BuyActivity) this.getActivity();
        Intent intent = new Intent(this.getContext(), ShelfActivity.class);
        intent.putExtra(ShelfActivity.maintenanceKey, true);
        startActivity(intent);
        activity.finish();
        return false;
    }
}
