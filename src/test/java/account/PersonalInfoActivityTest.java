/*
 * Fills in and saves the personal info form against the stub server, then checks what the server
 * stored and that the form is locked. A second test starts from a stored profile and checks that
 * the form opens locked and ignores taps.
 */
package account;

import static account.AccountTestSupport.await;
import static account.AccountTestSupport.dialog;
import static account.AccountTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.PersonalInfoActivity;
import stubs.server.ServerRule;

/** Personal info: the profile is saved after the confirm dialog, then locked; result 106. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void savedProfileGoesToTheServerAndLocksTheForm() throws Exception {
        PersonalInfoActivity activity = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        View save = activity.findViewById(R.id.button);
        // The save button is not visible until the screen is ready, so the test waits for it
        // before editing.
        await(() -> save.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.button_male).performClick();
        ((TextView) activity.findViewById(R.id.text_birthday)).setText("1990年04月05日");
        save.performClick();
        // The confirm dialog carries the tag error; its positive button confirms the save.
        await(() -> dialog(activity, "error") != null);
        press(activity, "error", DialogInterface.BUTTON_POSITIVE);

        // A hidden save button marks the locked form.
        await(() -> save.getVisibility() == View.GONE);
        // The male button is stored as gender 1.
        assertEquals(1, server.deviceAccount().getInt("gender"));
        assertEquals("1990-4-5", server.deviceAccount().getString("birth_day"));
        // The result code is read after going back, not straight after saving.
        activity.onBackPressed();
        assertEquals(106, shadowOf(activity).getResultCode());
    }

    @Test
    public void aStoredProfileIsShownLocked() throws Exception {
        // A stored gender of 2 and a stored birthday make the screen open with the form already
        // locked.
        server.deviceAccount().put("gender", 2).put("birth_day", "1985-12-24");
        PersonalInfoActivity activity = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        TextView birthday = activity.findViewById(R.id.text_birthday);
        // Waits until the stored date shows in the birthday field.
        await(() -> birthday.getText().toString().startsWith("1985"));
        assertEquals(View.GONE, activity.findViewById(R.id.button).getVisibility());
        // Taps on the gender and birthday controls must neither open a dialog nor change the
        // stored gender.
        activity.findViewById(R.id.button_male).performClick();
        birthday.performClick();
        assertNull(dialog(activity, "error"));
        assertEquals(2, server.deviceAccount().getInt("gender"));
    }
}
