/*
 * Stores the comic viewer's settings (brightness, tap area, lock-screen, spread and
 * brightness-with flags) in one private SharedPreferences file. Each getter reads a key with a
 * fixed default, and each setter writes through one shared editor and commits at once.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class ViewerSettings {
    /**
     * The file name passed here is where the values persist; a different name starts from the
     * defaults.
     */
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;

    public ViewerSettings(Context context) {
        prefs = context.getSharedPreferences("comic_viwer_settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Drops both references. After this, any getter or setter throws NullPointerException, so call
     * it only once the object is done with.
     */
    public void clear() {
        prefs = null;
        editor = null;
    }

    /**
     * The default of 60 applies until setBrightness has been called once.
     */
    public int getBrightness() {
        return prefs.getInt("brightness", 60);
    }

    public int getTapArea() {
        return prefs.getInt("tap_area", 25);
    }

    public boolean isBrightnessWith() {
        return prefs.getBoolean("brightness_with", true);
    }

    public boolean isLockscreen() {
        return prefs.getBoolean("lockscreen", false);
    }

    public boolean isSpread() {
        return prefs.getBoolean("spread", true);
    }

    public void setBrightness(int brightness) {
        // commit() writes synchronously on the calling thread, so the new value is on disk when
        // this returns.
        editor.putInt("brightness", brightness).commit();
    }

    public void setBrightnessWith(boolean flag) {
        editor.putBoolean("brightness_with", flag).commit();
    }

    public void setLockscreen(boolean flag) {
        editor.putBoolean("lockscreen", flag).commit();
    }

    public void setSpread(boolean flag) {
        editor.putBoolean("spread", flag).commit();
    }

    public void setTapArea(int tap_area) {
        editor.putInt("tap_area", tap_area).commit();
    }
}
