/*
 * Builds ContrastAlphaCalculator on a context themed with Theme_MaterialComponents. It checks
 * adjustIfNeeded on the dark surface colour at elevation 8 and at 0, and on a colour that is not
 * the surface.
 */
package color.contrast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContrastAlphaCalculatorTest {

    /** Under a dark Material theme the surface colour is lightened with elevation; others are not. */
    @Test
    public void darkSurfaceIsLightenedByElevationOnly() {
        ContrastAlphaCalculator calculator = new ContrastAlphaCalculator(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents));
        // An opaque dark grey, passed in as the surface colour.
        int surface = 0xFF121212;

        int raised = calculator.adjustIfNeeded(surface, 8f);

        assertTrue(calculator.isEnabled());
        assertTrue(Color.red(raised) > Color.red(surface));
        assertEquals(0xFF, Color.alpha(raised));
        // Zero elevation returns the surface unchanged, and red at elevation 8 is returned
        // unchanged because it is not the surface.
        assertEquals(surface, calculator.adjustIfNeeded(surface, 0f));
        assertEquals(Color.RED, calculator.adjustIfNeeded(Color.RED, 8f));
    }
}
