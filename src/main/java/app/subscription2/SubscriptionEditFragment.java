/*
 * Lets the user edit the name, mail and mail-notification flag of the current account and send
 * them on for confirmation. initView hides the sex, birth, password and option rows and starts a
 * UserInfoRequest loader. handleLoadResult posts onFormLoaded, which fills the fields from the
 * loader on success. A tap on subscription_option copies the fields into subscriptionInfo and
 * validates them. Valid input goes to the host SubscriptionInfoActivity's update confirmation;
 * invalid input shows an error message.
 */
package app.subscription2;

import app.api.ApiResultLoader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.subscription.UserInfoRequest;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.SubscriptionInfoActivity;

public class SubscriptionEditFragment extends SubscriptionFormFragment implements View.OnClickListener,
  LoaderManager.LoaderCallbacks {

  // ローダーID
  private static final int REQUEST_USER_INFO_ID = 102;

  /**
   * Main-thread handler that runs onFormLoaded after handleLoadResult has destroyed the loader.
   */
  Handler uiHandler4 = new Handler(Looper.getMainLooper());

  @Override
  protected String getScreenName() {
    return getString(2131886748);
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    // initViews creates an empty subscriptionInfo and makes this fragment the listener for the
    // form's tap targets. No arguments are read, so the data comes only from the loader and from
    // user input.
    super.initViews();

    Window window = getActivity().getWindow();
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // hide controls
    rootView.findViewById(R.id.subscription_year_option).setVisibility(View.GONE);
    rootView.findViewById(R.id.year_option).setVisibility(View.GONE);
    rootView.findViewById(R.id.sex_field).setVisibility(View.GONE);
    rootView.findViewById(R.id.sex_field_edit).setVisibility(View.GONE);
    rootView.findViewById(R.id.birth_field).setVisibility(View.GONE);
    rootView.findViewById(R.id.birth_field_edit).setVisibility(View.GONE);
    rootView.findViewById(R.id.password_layout).setVisibility(View.GONE);
    rootView.findViewById(R.id.password_guide).setVisibility(View.GONE);
    rootView.findViewById(R.id.subscription_mail_option).setVisibility(View.GONE);

    // update data
    LoaderManager loaderManager = LoaderManager.getInstance(this);
    // The base initView is not called, so this UserInfoRequest takes the place of the base
    // profile-detail load.
    loaderManager.initLoader(REQUEST_USER_INFO_ID, null, this);
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    Loader ret;
    switch (id) {
      case REQUEST_USER_INFO_ID : {
        // Only id 102 yields a loader; other ids get null.
        ret = new UserInfoRequest(getContext());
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

  private void saveInput() {
    String name = nameField.getText().toString();
    String mail = mailField.getText().toString();
    boolean mail_check = mailCheckBox.isChecked();
    
    subscriptionInfo.setName(name);
    subscriptionInfo.setMail(mail);
    subscriptionInfo.setMailCheck(mail_check);
    // The year row is hidden, so a placeholder year is set; 1 passes isInputValid's non-negative
    // year check.
    subscriptionInfo.setYear(1); // any value

    // The host activity is cast to SubscriptionInfoActivity, and this fragment's subscriptionInfo
    // object is passed to showUpdateConfirm.
    if (isInputValid()) {
      SubscriptionInfoActivity parent = (SubscriptionInfoActivity) this.getActivity();
      parent.showUpdateConfirm(subscriptionInfo);
    } else {
      showMessage(getString(2131886788));
    }
  }

  @Override
  public void handleLoadResult(Loader resultLoader, Boolean success) {
    if (resultLoader instanceof ApiResultLoader) {
      // check for already deleted account
      int result_code = ((ApiResultLoader) resultLoader).getResultCode();
      // An account-deleted code shows a non-cancelable, close-only dialog and returns before
      // onFormLoaded is posted.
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

    uiHandler4.post(() -> onFormLoaded(resultLoader, success));

    LoaderManager loaderManager = LoaderManager.getInstance(this);
    // Destroying the loader lets a later initLoader with id 102 start a new request.
    loaderManager.destroyLoader(resultLoader.getId());
  }

  private void onFormLoaded(Loader loader, Boolean success) {
    switch (loader.getId()) {
      case REQUEST_USER_INFO_ID: {
        // check result
        app.subscription.UserInfoRequest user_info_request_loader = (app.subscription.UserInfoRequest) loader;
        String name;
        String mail;
        // On failure the fields keep whatever they already held, and no message is shown.
        if (success) {
          name = user_info_request_loader.getName();
          nameField.setText(name);

          mail = user_info_request_loader.getMailAddress();
          mailField.setText(mail);

          boolean mailStop = user_info_request_loader.isMailNotification();
          // The checkbox state comes directly from isMailNotification.
          mailCheckBox.setChecked(mailStop);
        }
        break;
      }
    }
  }
  
  @Override
  public void onClick(View view) {
    int viewId = view.getId();
    switch (viewId) {
      case R.id.subscription_option: {
        saveInput();
        break;
      }
    }
    // Runs after every click, including view ids the switch does not handle.
    hideKeyboard(view);
  }

}
