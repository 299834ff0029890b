/*
 * Hosts the member-info pages in one activity: the intent's member_change flag picks the first
 * fragment, the edit form or the input form, and the fragments call showInputConfirm,
 * showUpdateConfirm and showOptionsWeb to stack a confirm page or a web page on top. The toolbar's
 * back arrow runs the normal back handling, so Back leaves each stacked page in turn.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.billing.BaseActivity;
import app.options.web.OptionsWebFragment;
import app.pref.AppUtils;
import app.subscription2.SubscriptionDeleteFragment;
import app.subscription2.SubscriptionDetailFragment;
import app.subscription2.SubscriptionEditFragment;
import app.subscription2.SubscriptionFormFragment;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.SubscriptionInfoData;

/**
 * Member info: the input form and its register confirm for a member without member info, or the
 * edit form and its update confirm for a member who has it.
 */
public class SubscriptionInfoActivity extends BaseActivity {

    /**
     * Read only in onCreate; when absent it counts as false, which opens the input form.
     */
    private static final String EXTRA_MEMBER_CHANGE = "member_change";

    public static Intent createIntent(Context context) {
        return new Intent(context, SubscriptionInfoActivity.class);
    }

    public static Intent createMemberChangeIntent(Context context) {
        return createIntent(context).putExtra(EXTRA_MEMBER_CHANGE, true);
    }

    /**
     * Gives the same intent as createMemberChangeIntent, so it also opens the edit form.
     */
    public static Intent createSubscribedIntent(Context context) {
        return createMemberChangeIntent(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Set empty so no title text shows beside the back arrow.
        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        // On recreation the fragment manager restores the shown fragments itself, so adding one
        // here again would stack a duplicate.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(EXTRA_MEMBER_CHANGE, false)) {
                replaceFragment(new SubscriptionEditFragment(), "SubscriptionEditFragment", false);
            } else {
                replaceFragment(new SubscriptionFormFragment(), "SubscriptionFormFragment", false);
            }
        }
    }

    @Override
    public String getScreenName() {
        return getString(R.string.screen_name_subscription_info);
    }

    /**
     * Pushes a SubscriptionDeleteFragment built from data onto the back stack, so Back returns to
     * the form underneath.
     */
    public void showInputConfirm(SubscriptionInfoData data) {
        addFragmentWithBackStack(SubscriptionDeleteFragment.newInstance(data), "SubscriptionDeleteFragment", true);
    }

    public void showUpdateConfirm(SubscriptionInfoData data) {
        addFragmentWithBackStack(SubscriptionDetailFragment.newInstance(data), "SubscriptionDetailFragment", true);
    }

    /** The page about the mail news, over the form. */
    public void showOptionsWeb() {
        String url = AppUtils.buildUri(this, getString(R.string.url_subscription_mail_option));
        FragmentManager fm = getSupportFragmentManager();
        // The tag finds a web page that is already open; it is then pointed at the new URL instead
        // of a second one being added.
        OptionsWebFragment fragment = (OptionsWebFragment) fm.findFragmentByTag("OptionsWebFragment");
        if (fragment != null) {
            fragment.loadUrl2(url);
        } else {
            fm.beginTransaction()
                    .add(R.id.web_fragment, OptionsWebFragment.newInstance(url, getScreenName()), "OptionsWebFragment")
                    .addToBackStack(null)
                    .commit();
            // Only this branch makes the container visible; when the page is reused its visibility
            // is left as it is.
            findViewById(R.id.web_fragment).setVisibility(View.VISIBLE);
        }
    }
}
