package app.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import jp.co.sylalio.conanportal.android.app.gui.MainActivity;
import jp.co.sylalio.conanportal.android.app.gui.SplashActivity;
import stubs.server.PortalServer;

/**
 * The start command (README), not a test: it starts the server stand-in, launches SplashActivity
 * under Robolectric as the launcher would, agrees to the terms, allows notifications, lets the
 * loader chain and the two-second splash run, follows the app to MainActivity and prints at each
 * step which screen shows and its visible texts. Run by `mvn -B -o -q test -Pstart`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class StartRunner {

    @Test
    public void start() throws Exception {
        PortalServer server = PortalServer.start();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<SplashActivity> controller =
                    Robolectric.buildActivity(SplashActivity.class, launch).setup();
            SplashActivity splash = controller.get();
            step("launched", HostDriver.describe(splash));
            if (HostDriver.agreeTerms()) {
                step("terms agreed", HostDriver.describe(splash));
            }
            if (HostDriver.allowNotifications(splash)) {
                step("notifications allowed", HostDriver.describe(splash));
            }
            HostDriver.runUntil(() -> splash.isFinishing()
                    || HostDriver.visibleTexts(splash).size() > 0, 20000);
            step("loading", HostDriver.describe(splash));
            HostDriver.runUntil(splash::isFinishing, 30000);

            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next == null) {
                step("stopped", "the splash screen stays: " + HostDriver.describe(splash));
                return;
            }
            step("splash done", "it starts " + next.getComponent().getShortClassName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            HostDriver.runUntil(() -> false, 1000);
            step("main screen", HostDriver.describe(main));
        } finally {
            server.stop();
        }
    }

    private static void step(String name, String what) {
        System.out.println("[start] " + name + ": " + what);
    }
}
