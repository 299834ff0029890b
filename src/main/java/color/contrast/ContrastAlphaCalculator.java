package color.contrast;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * Computes an alpha value from a positive input and uses it to blend colors
 * towards the configured tint color.
 */
public class ContrastAlphaCalculator {

    /**
     * Settings and density are read once here, so changes to them need a new instance.
     */
    private final boolean enabled;
    private final int tintColor;
    private final int baseColor;
    private final float density;

    public ContrastAlphaCalculator(Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.tintColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, Color.TRANSPARENT);
        this.baseColor = MaterialColors.getColor(context, R.attr.colorSurface, Color.TRANSPARENT);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /** Is the opaque form of {@code color} the configured base color? */
    private boolean matchesBase(int color) {
        // Compare alpha-stripped values so a faded base fill still matches base.
        int stripped = ColorUtils.setAlphaComponent(color, 0xFF);
        return stripped == baseColor;
    }

    /**
     * Alpha = (2 + 4.5·ln(1 + backgroundRatio / density)) / 100, capped at 1.
     * Returns 0 if the density or the ratio is not positive.
     */
    public float alphaFor(float backgroundRatio) {
        // Zero or negative density or ratio returns 0, which keeps the division valid and the log
        // argument above 1.
        if (density <= 0f || backgroundRatio <= 0f) return 0f;
        // Example: ratio 2 with density 2 gives (2 + 4.5·ln 2) / 100 ≈ 0.051.
        float a = (2f + 4.5f * (float) Math.log1p(backgroundRatio / density)) / 100f;
        return Math.min(a, 1f);
    }

    /**
     * Blends the opaque form of {@code color} towards the tint by the computed
     * alpha, then restores the original alpha of {@code color}.
     */
    public int applyAlpha(int color, float backgroundRatio) {
        float a = alphaFor(backgroundRatio);
        // Taken before blending, because the blend works on the opaque color and this alpha is put
        // back at the end.
        int origA = Color.alpha(color);
        int rgbBlended = MaterialColors.layer(
                ColorUtils.setAlphaComponent(color, 0xFF),
                this.tintColor,
                a);
        return ColorUtils.setAlphaComponent(rgbBlended, origA);
    }

    /**
     * Returns {@code color} unchanged unless contrast mode is enabled AND the
     * input is the base color. In that case the blend is applied.
     */
    public int adjustIfNeeded(int color, float backgroundRatio) {
        if (!enabled) return color;
        if (!matchesBase(color)) return color;
        return applyAlpha(color, backgroundRatio);
    }

    /** {@code true} if contrast mode is on. */
    public boolean isEnabled() { return this.enabled; }
}
