package schedule;

import androidx.fragment.app.Fragment;

import app.pref.AppSettings;
import app.schedule.ScheduleFragment;

/**
 * The Google calendar sync setting of the schedule screen, found by the screen under this
 * class's simple name.
 */
public class SyncFragment extends Fragment {

    /** Switching off forgets the linked account, so the calendar shows the portal's data only. */
    public void setSyncEnabled(boolean enabled) {
        if (!enabled) {
            new AppSettings(requireContext()).setGoogleAccountName(requireContext(), null);
        }
        refreshSync();
    }

    /** Redraws the schedule with or without the device's events. */
    public void refreshSync() {
        ScheduleFragment schedule = (ScheduleFragment) getParentFragmentManager().findFragmentByTag("SCHEDULER");
        if (schedule != null) {
            schedule.refreshTabContent();
        }
    }
}
