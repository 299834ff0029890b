/*
 * Adds a callback that hands over the loaded ad's view to listeners.
 */
package ads;

import android.view.View;

public interface ViewAdListener extends AdListener2 {

    void onAdViewLoaded(final View adView);
}
