/*
 * Shows the subscription form read-only for the SubscriptionInfoData passed through newInstance,
 * limited to name, mail and the mail checkbox. Tapping subscription_option sends that data as a
 * SubscriptionBasicRequest. The flow matches the other form subclasses: onClick starts loader 101,
 * and onLoadFinished hands the Boolean result to handleLoadResult. handleLoadResult either shows
 * an account-deleted dialog, or posts onFormLoaded to the main thread and destroys the loader. On
 * success the activity finishes with RESULT_OK; otherwise the loader's error message is shown.
 */
package app.subscription2;

import app.api.ApiResultLoader;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import app.subscription.SubscriptionBasicRequest;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.SubscriptionInfoData;

public class SubscriptionDetailFragment extends SubscriptionFormFragment implements View.OnClickListener,
  LoaderManager.LoaderCallbacks, DialogCallback {

  // ローダーID
  private static final int REQUEST_SUBS_DETAIL_ID = 101;

  /**
   * Main-thread handler that runs onFormLoaded after handleLoadResult has returned.
   */
  Handler uiHandler3 = new Handler(Looper.getMainLooper());

  /**
   * Uses the same argument key as the other form fragments; initView throws if the data is
   * missing.
   */
  public static Fragment newInstance(SubscriptionInfoData subscription_info_data) {
    Fragment f = new SubscriptionDetailFragment();
    Bundle args = new Bundle();
    args.putSerializable("subscription_info_data", subscription_info_data);
    f.setArguments(args);
    return f;
  }

  @Override
  protected String getScreenName() {
    return getString(2131886747);
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    // Calls only the base initViews, which binds the fields and resets subscriptionInfo but does
    // not start the base profile-detail loader. That reset is why the argument data is read after
    // this call.
    super.initViews();

    Window window = getActivity().getWindow();
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    Bundle args = getArguments();
    subscriptionInfo = (SubscriptionInfoData) args.getSerializable("subscription_info_data");
    if (subscriptionInfo == null) {
      throw new IllegalArgumentException();
    }
    nameField.setText(subscriptionInfo.getName());
    mailField.setText(subscriptionInfo.getMail());
    mailCheckBox.setChecked(subscriptionInfo.isMailCheck());

    // Clears the base listeners on the sex, birth and both option views; subscription_option gets
    // this fragment as its listener again at the end of initView.
    setClickListeners(null);

    // disable controls
    nameField.setFocusable(false);
    mailField.setFocusable(false);
    mailCheckBox.setFocusable(false);
    mailCheckBox.setEnabled(false);

    // hide controls
    rootView.findViewById(R.id.subscription_year_option).setVisibility(View.GONE);
    rootView.findViewById(R.id.year_option).setVisibility(View.GONE);
    // Both the read-only and the edit variants of the sex and birth rows are hidden, so no sex or
    // birth value is filled in on this screen.
    rootView.findViewById(R.id.sex_field).setVisibility(View.GONE);
    rootView.findViewById(R.id.sex_field_edit).setVisibility(View.GONE);
    rootView.findViewById(R.id.birth_field).setVisibility(View.GONE);
    rootView.findViewById(R.id.birth_field_edit).setVisibility(View.GONE);
    rootView.findViewById(R.id.password_layout).setVisibility(View.GONE);
    rootView.findViewById(R.id.password_guide).setVisibility(View.GONE);
    rootView.findViewById(R.id.password_guide_layout).setVisibility(View.GONE);
    rootView.findViewById(R.id.subscription_mail_option).setVisibility(View.GONE);

    // alter text
    TextView subscriptionOption = (TextView) rootView.findViewById(R.id.subscription_option);
    subscriptionOption.setText(getString(2131886783));
    // Must follow setClickListeners(null), which would otherwise leave this view without a
    // listener.
    rootView.findViewById(R.id.subscription_option).setOnClickListener(this);
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    Loader ret;
    switch (id) {
      // Only id 101 yields a loader; other ids get null.
      case REQUEST_SUBS_DETAIL_ID : {
        ret = new SubscriptionBasicRequest(getContext(), subscriptionInfo);
        break;
      }
      default: {
        ret = null;
      }
    }
    return ret;
  }
  

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    Boolean success = (Boolean) data;
    handleLoadResult(loader, success);
  }

  @Override
  public void onLoaderReset(Loader loader) {
  }

  @Override
  public boolean onDialogButton(DialogInterface dialog, int buttonType) {
    // Every dialog button is acknowledged with true and has no other effect.
    return true;
  }
  
  @Override
  public void onDialogCancel(DialogInterface dialog) {
  }
  
  /**
   * Shows progress and starts loader 101. Because initLoader returns an existing loader with the
   * same id, a later tap sends the request again only once handleLoadResult has destroyed the
   * loader.
   */
  private void startDeletion() {
    setProgressVisible(true);
    LoaderManager loaderManager = LoaderManager.getInstance(this);
    loaderManager.initLoader(REQUEST_SUBS_DETAIL_ID, null, this);
  }

  @Override
  public void onClick(View view) {
    int viewId = view.getId();
    switch (viewId) {
      case R.id.subscription_option: {
        startDeletion();
        break;
      }
    }
  }

  @Override
  public void handleLoadResult(Loader resultLoader, Boolean success) {
    if (resultLoader instanceof ApiResultLoader) {
      // check for already deleted account
      int result_code = ((ApiResultLoader) resultLoader).getResultCode();
      // An account-deleted code shows a non-cancelable, close-only dialog and returns, skipping
      // the post, the loader destruction and the progress hiding below.
      if (result_code == ApiResultLoader.STATUS_ACCOUNT_DELETED) {
        MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
        builder.setTitle(2131886340)
          .setMessage(getContext().getString(2131886967))
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setType(DialogButtonType.TYPE_CLOSE)
          .setCancelable(false);
        MessageDialogFragment dialog = builder.build();
        dialog.show(getParentFragmentManager(), "already_account_delete");
        return;
      }
    }
    uiHandler3.post(() ->
      onFormLoaded(resultLoader, success));
    LoaderManager loaderManager = LoaderManager.getInstance(this);
    // Destroying the loader lets the next initLoader with id 101 build a fresh request instead of
    // returning this finished one.
    loaderManager.destroyLoader(resultLoader.getId());

    setProgressVisible(false);
  }

  private void onFormLoaded(Loader loader, Boolean success) {
    switch (loader.getId()) {
      case REQUEST_SUBS_DETAIL_ID: {
        // check result
        SubscriptionBasicRequest subscription_request_loader = (SubscriptionBasicRequest) loader;
        // RESULT_OK tells the calling activity that the request succeeded, and the screen then
        // closes.
        if (success) {
          // return to previous activity
          getActivity().setResult(Activity.RESULT_OK);
          getActivity().finish();
        } else {
          // show error message
          showMessage(subscription_request_loader.getErrorMessage());
        }
        break;
      }
    }
  }

}
