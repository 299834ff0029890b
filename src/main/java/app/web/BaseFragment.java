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
  public View m1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without attaching to the container. The returned view is attached by the caller.
    rootView = inflater.inflate(getLayoutResId(), container, false);
    // rootView is assigned before initView so subclasses can find their views through it.
    initView(savedInstanceState);
    return rootView;
  }

  protected MPOApplication getMpoApplication() {
    return (MPOApplication) b0().getApplication();
  }

  protected abstract int getLayoutResId();

  protected abstract void initView(Bundle savedInstanceState);

  public Context getAppContext() {
    // Returns null while i0() is null instead of failing.
    if (i0() == null) {
      return null;
    }
    return i0().getApplicationContext();
  }

  public View getRootView() {
    return rootView;
  }

  abstract protected String getScreenName();

  @Override
  public void F1() {
    // The screen is tracked before the superclass call. A null screen name skips tracking.
    trackScreen(getScreenName());
    super.F1();
  }

  public void trackScreen(String screenName) {
    if (screenName != null) {
      AnalyticsHelper.trackScreen(screenName);
    }
  }

  protected void showMessage(String message) {
    BaseActivity activity = (BaseActivity) b0();
    activity.showErrorDialog(message);
  }

  protected void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
    FragmentTransaction transaction = w0().l();
    transaction.q(R.id.content_frame, fragment, tag);
    // Only the transition depends on addToBackStack. The g(null) call below runs in every case.
    if (addToBackStack) {
      transaction.t(4097);
    }
    transaction.g(null);
    transaction.h();
  }

  protected void setProgressVisible(boolean show) {
    BaseActivity activity = (BaseActivity) b0();
    // Nothing is shown when b0() returns null.
    if (activity == null) {
      return;
    }
    activity.setLoadingVisible(show);
  }

  protected void showUpdateDialog() {
    DialogFragment dialog = new UpdateDialogFragment();
    dialog.X2(false);
    dialog.a3(w0(), "update");
  }
}
