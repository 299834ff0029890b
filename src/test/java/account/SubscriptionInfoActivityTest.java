/*
 * Drives the member-info screen in Robolectric against a rule-backed server whose device account
 * is seeded before each test with a member flag, gender, birth day and mail. Each test opens the
 * screen through one of its two intent factories and waits for the profile to fill the mail field.
 * It then clicks the subscription_option id on the form, and again inside the confirm fragment,
 * before checking the result code and the member_info object the server stored. The empty-name
 * case stops at an error dialog before any confirm fragment is added.
 */
package account;

import static account.AccountTestSupport.await;
import static account.AccountTestSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.SubscriptionInfoActivity;
import stubs.server.ServerRule;

/** Member info: the input form (prefilled from the profile) and the edit form (from the member info), each sent after its confirm screen. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionInfoActivityTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private SubscriptionInfoActivity activity;

    @Before
    public void start() throws Exception {
        // Seeds the account the screen reads to prefill its form; the mail put here is what the
        // first test later expects back as mail_address.
        server.deviceAccount().put("member", true).put("gender", 2).put("birth_day", "1990-1-2")
                .put("mail", "ran@example.com");
    }

    private void open(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(SubscriptionInfoActivity.class, intent).setup().get();
        EditText mail = activity.findViewById(R.id.mail_field);
        // Text in the mail field shows the asynchronous profile load has landed, so no field is
        // typed or clicked before the prefill.
        await(() -> mail.getText().length() > 0);
    }

    @Test
    public void registeredMemberInfoReachesTheServerAndReports105() throws Exception {
        open(SubscriptionInfoActivity.createIntent(RuntimeEnvironment.getApplication()));
        ((EditText) activity.findViewById(R.id.name_field)).setText("Ran");
        // The same id is clicked here on the activity's form and below on the confirm fragment's
        // view, so each lookup must start from the right root view.
        activity.findViewById(R.id.subscription_option).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("SubscriptionDeleteFragment") != null);

        TextView register = activity.getSupportFragmentManager()
                .findFragmentByTag("SubscriptionDeleteFragment").getView().findViewById(R.id.subscription_option);
        register.performClick();
        await(activity::isFinishing);
        // The register path is expected to end with 105 as its result code, while the edit path in
        // the last test expects RESULT_OK.
        assertEquals(105, shadowOf(activity).getResultCode());
        assertEquals("Ran", server.deviceAccount().getJSONObject("member_info").getString("name"));
        assertEquals("ran@example.com", server.deviceAccount().getJSONObject("member_info").getString("mail_address"));
        // Besides the server record, a successful registration must also turn on the local
        // subscription setting.
        assertTrue(new AppSettings(activity).isSubscription());
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        open(SubscriptionInfoActivity.createIntent(RuntimeEnvironment.getApplication()));
        activity.findViewById(R.id.subscription_option).performClick();
        await(() -> dialog(activity, "error") != null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SubscriptionDeleteFragment"));
        // The refused form sent nothing, so the server's account never gained a member_info key.
        assertTrue(!server.deviceAccount().has("member_info"));
    }

    @Test
    public void editedMemberInfoIsUpdatedOnTheServer() throws Exception {
        // The edit form prefills from this stored member_info, which is why the name field reads
        // Ran before it is changed.
        server.deviceAccount().put("member_info", new JSONObject().put("name", "Ran")
                .put("mail_address", "ran@example.com").put("mail_notification", 1));
        open(SubscriptionInfoActivity.createMemberChangeIntent(RuntimeEnvironment.getApplication()));
        assertEquals("Ran", ((EditText) activity.findViewById(R.id.name_field)).getText().toString());
        ((EditText) activity.findViewById(R.id.name_field)).setText("Conan");
        activity.findViewById(R.id.subscription_option).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("SubscriptionDetailFragment") != null);

        activity.getSupportFragmentManager().findFragmentByTag("SubscriptionDetailFragment").getView()
                .findViewById(R.id.subscription_option).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Conan", server.deviceAccount().getJSONObject("member_info").getString("name"));
        // The form never touched mail_notification, so the update must carry the stored value 1
        // through unchanged.
        assertEquals(1, server.deviceAccount().getJSONObject("member_info").getInt("mail_notification"));
    }
}
