/*
 * Base form fragment that binds the subscription form views, keeps the entered values in a shared
 * SubscriptionInfoData and drives loaders through LoaderManager. Used on its own, initView starts
 * a ProfileDetailRequest whose result fills mail, birth and sex. Taps on sex and birth open
 * pickers, the mail option calls the host activity's showOptionsWeb, and subscription_option
 * validates the input and asks the host to confirm it. Results flow from onLoadFinished to
 * handleLoadResult, which destroys the loader and posts onFormLoaded to the main thread.
 * Subclasses reuse initViews, setClickListeners, isInputValid and the protected fields, and
 * override initView and handleLoadResult for their own loaders.
 */
package app.subscription2;

import app.api.ApiResultLoader;

import app.web.BaseFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.subscription.ProfileDetailRequest;
import java.util.Calendar;
import java.util.Locale;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.SubscriptionInfoActivity;
import jp.co.sylalio.conanportal.android.app.model.SubscriptionInfoData;

public class SubscriptionFormFragment extends BaseFragment implements View.OnClickListener,
  LoaderManager.LoaderCallbacks {
  
  // ローダーID
  private static final int REQUEST_PROFILE_DETAIL_ID = 103;

  /**
   * Shared with subclasses. initViews replaces it with a new empty instance, so anything assigned
   * before that call is lost.
   */
  protected SubscriptionInfoData subscriptionInfo;
  protected EditText nameField;
  protected TextView sexView;
  protected TextView birthView;
  protected EditText mailField;
  protected CheckBox mailCheckBox;

  /**
   * Main-thread handler used to post onFormLoaded.
   */
  Handler uiHandler = new Handler(Looper.getMainLooper());

  @Override
  protected int getLayoutResId() {
    return 2131558563;
  }

  @Override
  protected String getScreenName() {
    return getString(2131886748);
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    // The views must be bound before the loader starts, because onFormLoaded writes to them.
    initViews();

    LoaderManager loaderManager = LoaderManager.getInstance(this);
    loaderManager.initLoader(REQUEST_PROFILE_DETAIL_ID, null, this);
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    Loader ret;
    switch (id) {
      case REQUEST_PROFILE_DETAIL_ID : {
        // Any id other than 103 gets null.
        ret = new ProfileDetailRequest(getContext());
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
    // Dispatches to the overridable handleLoadResult, so a subclass's version receives the results
    // of its own loaders.
    handleLoadResult(loader, success);
  }

  @Override
  public void onLoaderReset(Loader loader) {
  }

  public void hideKeyboard(View view) {
    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
      Activity.INPUT_METHOD_SERVICE);
    // The clicked view supplies the window token, and no flags are passed.
    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * Expects rootView to be inflated already. It binds the five form views before registering
   * listeners, because setClickListeners dereferences sexView and birthView.
   */
  protected void initViews() {
    subscriptionInfo = new SubscriptionInfoData();

    nameField = (EditText) rootView.findViewById(R.id.name_field);
    sexView = (TextView) rootView.findViewById(R.id.sex_field);
    birthView = (TextView) rootView.findViewById(R.id.birth_field);
    mailField = (EditText) rootView.findViewById(R.id.mail_field);
    mailCheckBox = (CheckBox) rootView.findViewById(R.id.mail_checkbox);

    setClickListeners(this);
  }

  private void saveInput() {
    String name = nameField.getText().toString();
    String mail = mailField.getText().toString();
    boolean mail_check = mailCheckBox.isChecked();
    
    subscriptionInfo.setName(name);
    subscriptionInfo.setMail(mail);
    // The year is not set here, so isInputValid checks whatever year the data already holds.
    subscriptionInfo.setMailCheck(mail_check);
    
    if (isInputValid()) {
      SubscriptionInfoActivity parent = (SubscriptionInfoActivity) this.getActivity();
      // The host activity must be a SubscriptionInfoActivity, which receives this fragment's
      // subscriptionInfo for confirmation.
      parent.showInputConfirm(subscriptionInfo);
    } else {
      showMessage(getString(2131886788));
    }
  }
  
  /**
   * Returns false when the name or mail is null or empty, or when the year is negative; a year of
   * 0 passes.
   */
  protected boolean isInputValid() {
    // Check name
    if (TextUtils.isEmpty(subscriptionInfo.getName())) {
      return false;
    }
    
    // Check mail
    if (TextUtils.isEmpty(subscriptionInfo.getMail())) {
      return false;
    }
    
    // Check year
    if (subscriptionInfo.getYear() < 0) {
      return false;
    }
    
    return true;
  }
  
  public void handleLoadResult(Loader resultLoader, Boolean success) {
    if (resultLoader instanceof ApiResultLoader) {
      // check for already deleted account
      int result_code = ((ApiResultLoader) resultLoader).getResultCode();
      // An account-deleted code shows a non-cancelable dialog with only a close button, tagged
      // "already_account_delete", and returns while the loader is still in place.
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
    
    // Defers the UI update to a later main-thread turn. destroyLoader below runs first, so the
    // next initLoader with the same id creates a new loader.
    uiHandler.post(() ->
      onFormLoaded(resultLoader, success));

    LoaderManager loaderManager = LoaderManager.getInstance(this);
    loaderManager.destroyLoader(resultLoader.getId());
  }

  private void onFormLoaded(Loader loader, Boolean success) {
    switch (loader.getId()) {
      case REQUEST_PROFILE_DETAIL_ID: {
        // check result
        ProfileDetailRequest subscription_detail_loader = (ProfileDetailRequest) loader;
        String mail;
        if (success) {
          mail = subscription_detail_loader.getMailAddress();
          mailField.setText(mail);

          // Birth is stored as the loader's year, month and day, then formatted by
          // SubscriptionInfoData for display.
          subscriptionInfo.setBirth(
            subscription_detail_loader.getBirthYear(),
            subscription_detail_loader.getBirthMonth(),
            subscription_detail_loader.getBirthDay()
          );
          birthView.setText(subscriptionInfo.getBirthString(getAppContext()));

          String[] sexes = getResources().getStringArray(2130903056);
          // Gender is 1-based: a gender of 1 shows sexes[0], and the same 1-based value is stored
          // in subscriptionInfo.
          sexView.setText(sexes[subscription_detail_loader.getGender() - 1]);
          subscriptionInfo.setSex(subscription_detail_loader.getGender());
        }
        break;
      }
    }
  }

  /**
   * Passing null removes the listeners from the sex, birth, mail option and subscription_option
   * views; subclasses use this to lock the form.
   */
  protected void setClickListeners(View.OnClickListener listener) {
    sexView.setOnClickListener(listener);
    birthView.setOnClickListener(listener);

    rootView.findViewById(R.id.subscription_mail_option).setOnClickListener(listener);
    rootView.findViewById(R.id.subscription_option).setOnClickListener(listener);
  }

  private void showBirthPicker() {
    // The picker opens at today's date from a Calendar for the Japanese locale. Calendar.MONTH is
    // 0-based, which is also what DatePickerDialog expects.
    Calendar cal = Calendar.getInstance(Locale.JAPAN);
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    
    DatePickerDialog d = new DatePickerDialog(getActivity(),
    new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker picker, int y, int m, int d) {
        // Converts the picker's 0-based month: choosing March gives m = 2, which is stored as 3.
        subscriptionInfo.setBirth(y, m + 1, d);
        birthView.setText(subscriptionInfo.getBirthString(getContext()));
      }
    }, year, month, day);

    d.show();
  }

  private void showSexPicker() {
    final String[] sexes = getResources().getStringArray(2130903056);
    // The current choice is found by comparing the shown text with entries 1 and 2, defaulting to
    // 0, so the array needs at least three entries.
    String current_sex = sexView.getText().toString();
    int current_sex_index = 0;
    if (current_sex.equals(sexes[1])) {
      current_sex_index = 1;
    } else if (current_sex.equals(sexes[2])) {
      current_sex_index = 2;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setSingleChoiceItems(sexes, current_sex_index,
    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        sexView.setText(sexes[which]);
        // Converts the list index to the 1-based sex: picking the second entry (which = 1) stores
        // 2.
        subscriptionInfo.setSex(which + 1);
        dialog.dismiss();
      }
    });
    
    builder.show();
  }
  
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.sex_field: {
        showSexPicker();
        break;
      }
      case R.id.birth_field: {
        showBirthPicker();
        break;
      }
      case R.id.subscription_mail_option: {
        // The host must be a SubscriptionInfoActivity, or this cast throws a ClassCastException.
        SubscriptionInfoActivity parent = (SubscriptionInfoActivity) getActivity();
        parent.showOptionsWeb();
        break;
      }
      case R.id.subscription_option: {
        saveInput();
        break;
      }
    }

    // Hides the keyboard after every click, whether or not the switch handled it.
    hideKeyboard(view);
  }

}
