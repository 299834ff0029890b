/*
 * Base screen that shows a loading fragment while a subclass does some work, then reports the
 * outcome no sooner than a minimum display time. onCreate picks one of four fragment kinds from
 * getLoadingType and lets the subclass react in onFragmentReady. On a fresh start only, it then
 * turns the loading indicator on, stamps startTime and calls startLoad. The subclass reports back
 * through waitForMinimum, which runs onLoadFinished or showError at once, or posts them to the
 * main thread after the remaining time. Stopping the screen cancels running work through
 * onStopWork and, by default, finishes the activity; dismissing the error dialog finishes with
 * result code 100.
 */
package app.billing;

import app.downloader.UrlDownloader;

import app.dialog.MessageDialogFragment;
import app.log.Logger2;
import app.web.ProgressFragment;
import app.web.StaticLayoutFragment;
import app.web.WebPageFragment2;
import app.web.WebPageFragmentAlt;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

public abstract class LoadingActivity extends BaseActivity implements UrlDownloader.ProgressListener {

    protected final int stateIdle = 0;
    protected final int stateLoading = 1;
    protected final int stateFailed = 2;
    protected final int stateDone = 3;
    protected boolean loading = false;
    /**
     * Defaults to true, so onStop finishes the activity whenever it leaves the screen; a subclass
     * that sets it false keeps the activity alive across stops.
     */
    protected boolean finishOnStop = true;
    /**
     * Wall-clock time at which startLoad was called; waitForMinimum subtracts it from the current
     * time to get how long the loading screen has been shown.
     */
    protected long startTime = 0;
    /**
     * Zero or less means waitForMinimum reports the outcome with no delay.
     */
    protected long minDisplayMillis = 0;
    /**
     * Held as WebPageFragment2, so each of the four kinds created in onCreate is that class or a
     * subclass of it; after recreation it is looked up again by its tag.
     */
    protected WebPageFragment2 loadingFragment = null;

    protected abstract void onStopWork();

    @Override
    public void onProgress(int progress, int max) {
        // Downloader callbacks land here and pass through updateProgress, which drops them once
        // the activity is finishing.
        updateProgress(progress, max);
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
        setResult(100);
        finish();
    }

    @Override
    public boolean onDialogButton(DialogInterface dialog, int button) {
        // The base class gets the first chance to consume the button; any button it does not
        // handle closes the screen with result code 100, the same result as cancelling the dialog.
        if (super.onDialogButton(dialog, button)) {
            return true;
        }
        setResult(100);
        finish();
        return true;
    }

    @Override
    public String getScreenName() {
        return "Loading";
    }

    protected abstract void startLoad();

    protected abstract int getLoadingType();

    protected abstract void onFragmentReady();

    protected WebPageFragment2 getLoadingFragment() {
        return loadingFragment;
    }

    protected abstract String getErrorMessage();

    protected abstract void onLoadFinished();


    /**
     * Example: with a minimum of 2000 and a load of 500, the outcome is posted 1500 ms later. With
     * a load of 2500 the remainder is -500, so the outcome runs at once. With a minimum of 0 or
     * less, the outcome also runs at once.
     */
    protected void waitForMinimum(boolean success) {
        if (getMinDisplayMillis() > 0) {
            long made = System.currentTimeMillis() - startTime;
            long toStore = getMinDisplayMillis() - made;
            // On either branch with time left, the method returns before setLoading(false); the
            // posted runnable clears the indicator after delivering the outcome instead.
            if (success)
                if (toStore > 0) {
                    scheduleSuccess(toStore);
                    return;
                } else {
                    onLoadFinished();
                }
            else
                if (toStore > 0) {
                    scheduleError(toStore);
                    return;
                } else {
                    showError();
                }
        } else {
            if (success)
                onLoadFinished();
            else
                showError();

        }
        setLoading(false);
    }

    public long getMinDisplayMillis() {
        return minDisplayMillis;
    }

    public void setMinDisplayMillis(long minDisplayMillis) {
        this.minDisplayMillis = minDisplayMillis;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //this will keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setting the layout for this.
        setContentView(R.layout.activity_progress);

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState == null) {
            switch (getLoadingType()) {
                case 0: {
                    loadingFragment = new WebPageFragment2();
                    break;
                }
                case 1: {
                    loadingFragment = new ProgressFragment();
                    break;
                }
                case 2: {
                    loadingFragment = new StaticLayoutFragment();
                    break;
                }
                case 3: {
                    loadingFragment = new WebPageFragmentAlt();
                    break;
                }
            }
            // The tag is what lets a recreated activity find this same fragment instead of adding
            // a second one.
            getSupportFragmentManager().beginTransaction().replace(R.id.fPlaceHolder, loadingFragment, "LoadingFragment").commit();
        } else {
            // Reuse the fragment restored by the fragment manager
            loadingFragment = (WebPageFragment2) getSupportFragmentManager().findFragmentByTag("LoadingFragment");
        }

        // Runs on both fresh and restored starts, before the finishing check, so a subclass may
        // call finish here to keep the load from starting.
        onFragmentReady();


        if (isFinishing()) {
            return;
        }


        // A restored instance does not start a new load, and its startTime stays zero.
        if (savedInstanceState != null) {
            return;
        }

        setLoading(true);
        startTime = System.currentTimeMillis();
        startLoad();
    }

    @Override
    protected void onRestart() {
        // Clears the indicator when a stopped activity comes back, which can happen only if
        // finishOnStop was false.
        setLoading(false);
        super.onRestart();
    }

    @Override
    protected void onStop() {
        // Work still running at stop is cancelled through the subclass before the indicator is
        // cleared.
        if (loading) {
            onStopWork();
            setLoading(false);
            loading = false;
        }
        if (finishOnStop) {
            finish();
        }
        super.onStop();
    }

    protected void setLoading(boolean state) {
        // The loading flag kept here is what onStop checks to decide whether onStopWork must be
        // called.
        getLoadingFragment().setLoadingVisible(state);
        loading = state;
    }

    public void setLoadingMessage(String message) {
        // The text is handed to the fragment's loadPage, so how it is shown depends on which
        // fragment kind is active.
        getLoadingFragment().loadPage(message);
    }


    protected void showError() {
        // No dialog is shown on a finishing activity; the user's answer to the dialog drives
        // onDialogCancel or onDialogButton.
        if (isFinishing()) {
            return;
        }

        MessageDialogFragment f = MessageDialogFragment.newMessageString(getErrorMessage());
        f.show(getSupportFragmentManager(), "error");
    }

    public void updateProgress(int progress, int max) {
        if (isFinishing()) return;
        getLoadingFragment().onProgress(progress, max);
    }

    protected void scheduleError(long millis) {
        // A main-looper handler makes the delayed callback run on the UI thread, where the dialog
        // and the fragment update may be touched.
        Handler loadHandler = new Handler(Looper.getMainLooper());
        loadHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showError();
                setLoading(false);
            }
        }, millis);
    }

    protected void scheduleSuccess(long millis) {
        Logger2.log("LoadingActivity: waitStart for milliseconds:" + millis);
        // As in scheduleError, the outcome is delivered on the main thread and the indicator is
        // cleared only after it.
        Handler loadHandler = new Handler(Looper.getMainLooper());
        loadHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                onLoadFinished();
                setLoading(false);
            }
        }, millis);
    }

}
