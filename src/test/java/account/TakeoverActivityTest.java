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

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.app.R;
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
    private TakeoverActivity activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(TakeoverActivity.class).setup().get();
    }

    /** A view of the step screen that the activity shows under the tag of its class name. */
    private View view(Class<?> step, int id) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(step.getSimpleName());
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
    }

    private void type(Class<?> step, int id, String text) {
        ((EditText) view(step, id)).setText(text);
    }

    private String errorText() throws Exception {
        await(() -> dialog(activity, "error") != null);
        return ((TextView) dialog(activity, "error").getDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    @Test
    public void loginTakesTheAccountOverAndRestartsTheApp() throws Exception {
        activity.findViewById(R.id.takeoverBtn).performClick();
        await(() -> view(SecondFragment.class, R.id.takeover_login) != null);
        type(SecondFragment.class, R.id.takeover_mail, "member@example.com");
        type(SecondFragment.class, R.id.takeover_password, "pass1234");
        view(SecondFragment.class, R.id.takeover_login).performClick();

        await(() -> dialog(activity, "26") != null);
        press(activity, "26", DialogInterface.BUTTON_NEUTRAL);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("member-0002", server.deviceAccount().getString("uuid"));
        assertTrue(new AppSettings(activity).executeTakeover(activity));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        activity.findViewById(R.id.takeoverBtn).performClick();
        await(() -> view(SecondFragment.class, R.id.takeover_login) != null);
        type(SecondFragment.class, R.id.takeover_mail, "member@example.com");
        type(SecondFragment.class, R.id.takeover_password, "wrong");
        view(SecondFragment.class, R.id.takeover_login).performClick();
        assertEquals(activity.getString(R.string.error_login1), errorText());
        assertEquals("device-0001", server.deviceAccount().getString("uuid"));
    }

    @Test
    public void registrationMailsACodeAndSetsThePassword() throws Exception {
        activity.findViewById(R.id.getpwd).performClick();
        await(() -> view(FirstFragment.class, R.id.takeover_send) != null);
        type(FirstFragment.class, R.id.takeover_mail, "new@example.com");
        view(FirstFragment.class, R.id.takeover_send).performClick();
        await(() -> dialog(activity, "21") != null);
        press(activity, "21", DialogInterface.BUTTON_NEUTRAL);

        await(() -> view(RetryFragment.class, R.id.takeover_code) != null);
        JSONArray outbox = server.data().getJSONArray("outbox");
        assertEquals("new@example.com", outbox.getJSONObject(0).getString("to"));
        type(RetryFragment.class, R.id.takeover_code, outbox.getJSONObject(0).getString("auth_code"));
        view(RetryFragment.class, R.id.takeover_send).performClick();
        await(() -> dialog(activity, "23") != null);
        press(activity, "23", DialogInterface.BUTTON_NEUTRAL);

        await(() -> view(FourthFragment.class, R.id.takeover_password) != null);
        type(FourthFragment.class, R.id.takeover_password, "secret99");
        view(FourthFragment.class, R.id.takeover_send).performClick();
        await(() -> dialog(activity, "24") != null);
        assertEquals("new@example.com", server.deviceAccount().getString("mail"));
        assertEquals("secret99", server.deviceAccount().getString("password"));
    }

    @Test
    public void aMailOfAnotherAccountIsRefused() throws Exception {
        activity.findViewById(R.id.getpwd).performClick();
        await(() -> view(FirstFragment.class, R.id.takeover_send) != null);
        type(FirstFragment.class, R.id.takeover_mail, "member@example.com");
        view(FirstFragment.class, R.id.takeover_send).performClick();
        assertEquals(activity.getString(R.string.error_takeover_used_by_other), errorText());
    }
}
