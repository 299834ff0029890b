/*
 * Walks the account takeover screen through its step fragments in Robolectric, with a rule-backed
 * server that keeps the device account, an outbox of sent mails and a takeover flag. Setup opens
 * the main screen, clicks the takeover entry in its drawer header, and builds the takeover
 * activity from the intent that click started. It keeps the controller so a test can recreate the
 * screen. Helpers reach a step's views through the fragment tagged with its class's simple name,
 * and read the message of the dialog tagged error. The main test gets a code by mail, reads it
 * from the server's outbox, sets a password, then logs in with it.
 */
package account;

import static account.AccountTestSupport.await;
import static account.AccountTestSupport.dialog;
import static account.AccountTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;
import jp.co.sylalio.conanportal.android.app.gui.SplashActivity;
import jp.co.sylalio.conanportal.android.app.gui.TakeoverActivity;
import stubs.server.ServerRule;
import takeover.FirstFragment;
import takeover.FourthFragment;
import takeover.RetryFragment;
import takeover.SecondFragment;

/** Account takeover through its step screens on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TakeoverActivityTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private ActivityController<TakeoverActivity> controller;
    private TakeoverActivity activity;

    /** Opens the takeover screen as the running main screen does, from its drawer's header. */
    @Before
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getHeaderView(0).findViewById(R.id.nav_header_takeover).performClick();
        // Building from the intent the drawer click started gives the activity exactly what the
        // main screen sent.
        controller = Robolectric.buildActivity(TakeoverActivity.class, shadowOf(main).getNextStartedActivity())
                .setup();
        // The controller is kept beside the activity because the rotation test recreates through
        // it and must then reassign this field.
        activity = controller.get();
    }

    /** A view of the step screen that the activity shows under the tag of its class name. */
    private View view(Class<?> step, int id) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(step.getSimpleName());
        // Null comes back both before the step's fragment is added and before its view exists, so
        // await lambdas can poll this without throwing.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
    }

    private void type(Class<?> step, int id, String text) {
        ((EditText) view(step, id)).setText(text);
    }

    private String errorText() throws Exception {
        // The wait comes first, so a caller can click and read the message in one step even when
        // the reply arrives asynchronously.
        await(() -> dialog(activity, "error") != null);
        return ((TextView) dialog(activity, "error").getDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    @Test
    public void aRefusedMailThenMyOwnGetsTheCodeAndTheLoginTakesTheAccountOver() throws Exception {
        activity.findViewById(R.id.getpwd).performClick();
        await(() -> view(FirstFragment.class, R.id.takeover_send) != null);
        // A mail with no at sign is refused locally with the first invalid-address message.
        type(FirstFragment.class, R.id.takeover_mail, "heiji.hattori.example.net");
        view(FirstFragment.class, R.id.takeover_send).performClick();
        assertEquals(activity.getString(R.string.error_invalid_mail_address1), errorText());
        // The error dialog must be closed with its neutral button before the corrected mail is
        // typed into the same step.
        press(activity, "error", DialogInterface.BUTTON_NEUTRAL);

        type(FirstFragment.class, R.id.takeover_mail, "heiji.hattori@example.net");
        view(FirstFragment.class, R.id.takeover_send).performClick();
        await(() -> dialog(activity, "21") != null);
        press(activity, "21", DialogInterface.BUTTON_NEUTRAL);
        await(() -> view(RetryFragment.class, R.id.takeover_code) != null);
        // The server records each sent mail in its outbox; entry 0 is the one just sent, and its
        // auth_code is what the retry step accepts.
        JSONArray outbox = server.data().getJSONArray("outbox");
        assertEquals("heiji.hattori@example.net", outbox.getJSONObject(0).getString("to"));
        type(RetryFragment.class, R.id.takeover_code, outbox.getJSONObject(0).getString("auth_code"));
        view(RetryFragment.class, R.id.takeover_send).performClick();
        await(() -> dialog(activity, "23") != null);
        press(activity, "23", DialogInterface.BUTTON_NEUTRAL);
        await(() -> view(FourthFragment.class, R.id.takeover_password) != null);
        type(FourthFragment.class, R.id.takeover_password, "secret99");
        view(FourthFragment.class, R.id.takeover_send).performClick();
        await(() -> dialog(activity, "24") != null);
        press(activity, "24", DialogInterface.BUTTON_NEUTRAL);

        // Once the password is set, the activity's own takeover button opens the login step.
        activity.findViewById(R.id.takeoverBtn).performClick();
        await(() -> view(SecondFragment.class, R.id.takeover_login) != null);
        type(SecondFragment.class, R.id.takeover_mail, "heiji.hattori@example.net");
        // A wrong password yields the first login error and leaves the login step in place for a
        // second try.
        type(SecondFragment.class, R.id.takeover_password, "wrong");
        view(SecondFragment.class, R.id.takeover_login).performClick();
        assertEquals(activity.getString(R.string.error_login1), errorText());
        press(activity, "error", DialogInterface.BUTTON_NEUTRAL);
        type(SecondFragment.class, R.id.takeover_password, "secret99");
        view(SecondFragment.class, R.id.takeover_login).performClick();
        await(() -> dialog(activity, "26") != null);
        press(activity, "26", DialogInterface.BUTTON_NEUTRAL);

        // Closing the last dialog must have started the splash screen and finished this one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(server.deviceAccount().getBoolean("taken_over"));
        // Both sides must record the takeover: the server's flag above and the local settings
        // here.
        assertTrue(new AppSettings(activity).executeTakeover(activity));
    }

    @Test
    public void aMailOfAnotherAccountIsRefused() throws Exception {
        activity.findViewById(R.id.getpwd).performClick();
        await(() -> view(FirstFragment.class, R.id.takeover_send) != null);
        // This mail belongs to another account on the server, so the send is refused with the
        // used-by-other message.
        type(FirstFragment.class, R.id.takeover_mail, "member@example.com");
        view(FirstFragment.class, R.id.takeover_send).performClick();
        assertEquals(activity.getString(R.string.error_takeover_used_by_other), errorText());
    }

    @Test
    public void aRotationAfterTheMailWasGivenThenResendShowsTheFailureAsADialog() throws Exception {
        activity.findViewById(R.id.getpwd).performClick();
        await(() -> view(FirstFragment.class, R.id.takeover_send) != null);
        type(FirstFragment.class, R.id.takeover_mail, "heiji.hattori@example.net");
        view(FirstFragment.class, R.id.takeover_send).performClick();
        await(() -> dialog(activity, "21") != null);
        press(activity, "21", DialogInterface.BUTTON_NEUTRAL);
        await(() -> view(RetryFragment.class, R.id.takeover_resend) != null);

        // recreate replaces the activity instance, so the field is reassigned and the retry step
        // must come back under its tag.
        activity = controller.recreate().get();
        await(() -> view(RetryFragment.class, R.id.takeover_resend) != null);
        view(RetryFragment.class, R.id.takeover_resend).performClick();
        // After the rotation, the resend ends in the invalid-address message, shown through the
        // error dialog.
        assertEquals(activity.getString(R.string.error_invalid_mail_address1), errorText());
    }
}
