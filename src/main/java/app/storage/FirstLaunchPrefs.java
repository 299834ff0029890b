/*
 * Tracks first launch in the "MPO" preferences: -1 under "first" means not yet launched, and
 * markFirstLaunchDone stores the current minute, 0 to 59, which is never -1.
 */
package app.storage;

import app.util.AppPreferences;
import app.util.DateUtil;

import android.content.Context;

public class FirstLaunchPrefs extends AppPreferences
{

    public FirstLaunchPrefs(Context sContext) {

        super(sContext, "MPO");
    }


    public boolean isFirstLaunch() {

        int first = getInt("first", -1);

        return (first == -1);
    }


    public int getFirstValue() {

        return getInt("first", -1);
    }


    public void markFirstLaunchDone() {


        int minute = DateUtil.getCalendar().get(12);
        putInt("first", minute);
    }
}
