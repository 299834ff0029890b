/*
 * Base for fragments that inflate a layout chosen by the subclass and pass it to initView. Each
 * start reports a screen view. Error dialogs, loading state and navigation go through the hosting
 * activity. onCreateView stores the inflated root in rootView before it calls initView, so
 * subclasses can already use rootView there. Replacement fragments go into the parent manager's
 * content frame.
 */
package app.web;

import app.analytics2.AnalyticsHelper;

import app.billing.BaseActivity;

import app.dialog.UpdateDialogFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.co.sylalio.conanportal.android.MPOApplication;
import jp.co.sylalio.conanportal.android.R;

abstract public class BaseFragment extends Fragment {

  protected View rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false: the container only supplies layout params, and the fragment manager
    // adds the returned view itself.
    rootView = inflater.inflate(getLayoutResId(), container, false);
    initView(savedInstanceState);
    return rootView;
  }

  /**
   * Casts the activity's Application, so the app class must be MPOApplication and getActivity()
   * must be non-null.
   */
  protected MPOApplication getMpoApplication() {
    return (MPOApplication) getActivity().getApplication();
  }

  protected abstract int getLayoutResId();

  protected abstract void initView(Bundle savedInstanceState);

  public Context getAppContext() {
    // Returns null while getContext() is null instead of failing.
    if (getContext() == null) {
      return null;
    }
    return getContext().getApplicationContext();
  }

  public View getRootView() {
    return rootView;
  }

  abstract protected String getScreenName();

  @Override
  public void onStart() {
    // A subclass that returns null from getScreenName skips tracking, because trackScreen ignores
    // null.
    trackScreen(getScreenName());
    super.onStart();
  }

  public void trackScreen(String screenName) {
    if (screenName != null) {
      AnalyticsHelper.trackScreen(screenName);
    }
  }

  protected void showMessage(String message) {
    // The host must be a BaseActivity, or this cast throws; getActivity() must also be non-null.
    BaseActivity activity = (BaseActivity) getActivity();
    activity.showErrorDialog(message);
  }

  protected void replaceFragment(Fragment fragment, String tag, boolean animate) {
    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
    transaction.replace(R.id.content_frame, fragment, tag);
    // Only the transition depends on animate. The back-stack entry below is added in every case.
    if (animate) {
      transaction.setTransition(4097);
    }
    transaction.addToBackStack(null);
    transaction.commit();
  }

  protected void setProgressVisible(boolean show) {
    BaseActivity activity = (BaseActivity) getActivity();
    // Nothing is shown when getActivity() returns null.
    if (activity == null) {
      return;
    }
    activity.setLoadingVisible(show);
  }

  protected void showUpdateDialog() {
    DialogFragment dialog = new UpdateDialogFragment();
    dialog.setCancelable(false);
    dialog.show(getParentFragmentManager(), "update");
  }
}
