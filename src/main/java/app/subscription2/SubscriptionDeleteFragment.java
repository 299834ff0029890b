/*
 * Shows the subscription form read-only for the SubscriptionInfoData passed through newInstance,
 * and sends that data as a SubscriptionRegisterRequest when the subscription_option view is
 * tapped. initView fills and locks the fields, and onClick starts loader 100. onLoadFinished
 * passes the Boolean result to handleLoadResult, which either shows an account-deleted dialog or
 * posts onFormLoaded to the main thread and destroys the loader. On success onFormLoaded sets the
 * subscription flag in AppSettings and finishes the activity with result code 105; on failure it
 * shows the loader's error message.
 */
package app.subscription2;

import app.api.ApiResultLoader;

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
import app.pref.AppSettings;
import app.subscription.SubscriptionRegisterRequest;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.SubscriptionInfoData;

public class SubscriptionDeleteFragment extends SubscriptionFormFragment implements View.OnClickListener,
  LoaderManager.LoaderCallbacks, DialogCallback {
  
  // ローダーID
  private static final int REQUEST_SUBS_DELETE_ID = 100;

  /**
   * Main-thread handler that runs onFormLoaded only after handleLoadResult has destroyed the
   * loader and hidden the progress indicator.
   */
  Handler uiHandler2 = new Handler(Looper.getMainLooper());

  /**
   * The data travels in the fragment arguments under "subscription_info_data"; initView reads it
   * back from there and throws if it is missing.
   */
  public static Fragment newInstance(SubscriptionInfoData subscription_info_data) {
    Fragment f = new SubscriptionDeleteFragment();
    Bundle args = new Bundle();
    args.putSerializable("subscription_info_data", subscription_info_data);
    f.setArguments(args);
    return f;
  }
  
  @Override
  protected int getLayoutResId() {
    // Uses the same layout resource as the base form, so every view id looked up below exists in
    // it.
    return 2131558563;
  }

  @Override
  protected String getScreenName() {
    return getString(2131886748);
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    // Calls the base initViews directly, not super.initView, so the base profile-detail loader is
    // never started here. initViews also replaces subscriptionInfo with an empty instance, which
    // is why the arguments are read only after this call.
    super.initViews();

    Window window = getActivity().getWindow();
    // The keyboard is kept hidden because the text fields are made non-focusable below.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    Bundle args = getArguments();
    subscriptionInfo = (SubscriptionInfoData) args.getSerializable("subscription_info_data");
    if (subscriptionInfo == null) {
      throw new IllegalArgumentException();
    }
    nameField.setText(subscriptionInfo.getName());
    String[] sexes = getResources().getStringArray(2130903056);
    // Sex values are 1-based, so a stored sex of 2 shows sexes[1].
    sexView.setText(sexes [subscriptionInfo.getSex() - 1]);
    birthView.setText(subscriptionInfo.getBirthString(getContext()));
    mailField.setText(subscriptionInfo.getMail());
    mailCheckBox.setChecked(subscriptionInfo.isMailCheck());

    // Removes the base form's listeners from the sex, birth and both option views.
    // subscription_option gets this fragment as its listener again at the end of initView, so that
    // line must stay after this one.
    setClickListeners(null); // Allow only deletion

    // disable controls
    nameField.setFocusable(false);
    mailField.setFocusable(false);
    mailCheckBox.setFocusable(false);
    mailCheckBox.setEnabled(false);

    // hide controls
    rootView.findViewById(R.id.subscription_year_option).setVisibility(View.GONE);
    rootView.findViewById(R.id.year_option).setVisibility(View.GONE);
    rootView.findViewById(R.id.subscription_mail_option).setVisibility(View.GONE);
    rootView.findViewById(R.id.password_layout).setVisibility(View.GONE);
    rootView.findViewById(R.id.password_guide).setVisibility(View.GONE);
    rootView.findViewById(R.id.password_guide_layout).setVisibility(View.GONE);
    rootView.findViewById(R.id.mgm_option).setVisibility(View.GONE);

    // alter text
    TextView subscriptionOption = (TextView) rootView.findViewById(R.id.subscription_option);
    subscriptionOption.setText(getString(2131886793));
    // subscription_option becomes the only tap target, with its label replaced on the line above.
    rootView.findViewById(R.id.subscription_option).setOnClickListener(this);
  }
  
  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    Loader ret;
    switch (id) {
      // Only id 100 yields a loader; any other id returns null.
      case REQUEST_SUBS_DELETE_ID : {
        ret = new SubscriptionRegisterRequest(getContext(), subscriptionInfo);
        break;
      }
      default: {
        ret = null;
      }
    }
    return ret;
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
   * initLoader returns an existing loader with the same id, so a second tap sends a new request
   * only after handleLoadResult has destroyed loader 100. The progress indicator stays on until
   * handleLoadResult hides it.
   */
  private void startDeletion() {
    setProgressVisible(true);
    LoaderManager loaderManager = LoaderManager.getInstance(this);
    loaderManager.initLoader(REQUEST_SUBS_DELETE_ID, null, this);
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
  public void onLoadFinished(Loader loader, Object data) {
    // The loader's result is read as a Boolean success flag.
    Boolean success = (Boolean) data;
    handleLoadResult(loader, success);
  }

  @Override
  public void handleLoadResult(Loader resultLoader, Boolean success) {
    // Only ApiResultLoader results carry a result code. An account-deleted code shows a
    // non-cancelable dialog with only a close button and returns early, so none of the steps below
    // run.
    if (resultLoader instanceof ApiResultLoader) {
      // check for already deleted account
      int result_code = ((ApiResultLoader) resultLoader).getResultCode();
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
    // onFormLoaded runs on a later main-thread turn, after destroyLoader below; it uses only the
    // loader object captured here.
    uiHandler2.post(() -> onFormLoaded(resultLoader, success));
    LoaderManager loaderManager = LoaderManager.getInstance(this);
    loaderManager.destroyLoader(resultLoader.getId());

    setProgressVisible(false);
  }

  private void onFormLoaded(Loader loader, Boolean success) {
    switch (loader.getId()) {
      case REQUEST_SUBS_DELETE_ID: {
        // check result
        SubscriptionRegisterRequest subscription_request_loader = (SubscriptionRegisterRequest) loader;
        // On success the subscription flag is set to true in the app settings before the screen
        // closes.
        if (success) {
          AppSettings appSettings = new AppSettings(getAppContext());
          appSettings.setSubscription(true);

          // return to previous activity
          getActivity().setResult(105);
          // Closes the screen, which returns result code 105, set on the line above, to the
          // calling activity.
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
