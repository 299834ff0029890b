/*
 * Compares one stored string against the eleven localized edit-mode option labels, with one method
 * per label. Each check loads its resource from the context at call time, so the result follows
 * the current locale, and the match is exact and case-sensitive. The held text must not be null,
 * because equals is called on it.
 */
package app.scheme;

import android.content.Context;

import jp.co.sylalio.conanportal.android.app.R;

public class ResourceStringMatcher {
    Context context;
    String value;

    public ResourceStringMatcher(Context context, String text) {
        this.context = context;
        this.value = text;
    }

    /**
     * For example, text equal to the first label makes only this method return true, unless two
     * labels share the same text.
     */
    public boolean matchesOption1() {
        return this.value.equals(this.context.getString(R.string.pref_edit_mode_item1));
    }

    public boolean matchesOption2() {
        return this.value.equals(this.context.getString(R.string.pref_edit_mode_item2));
    }

    public boolean matchesOption3() {
        return this.value.equals(this.context.getString(R.string.pref_edit_mode_item3));
    }

    public boolean matchesOption4() {
        return this.value.equals(this.context.getString(R.string.pref_edit_mode_item4));
    }

    public boolean matchesOption5() {
        return this.value.equals(this.context.getString(R.string.pref_edit_mode_item5));
    }

    public boolean matchesOption6() {
        return this.value.equals(this.context.getString(R.string.pref_edit_mode_item6));
    }

    public boolean matchesOption7() {
        return this.value.equals(this.context.getString(R.string.pref_edit_mode_item7));
    }

    public boolean matchesOption8() {
        return this.value.equals(this.context.getString(R.string.pref_edit_mode_item8));
    }

    public boolean matchesOption9() {
        return this.value.equals(this.context.getString(R.string.pref_edit_mode_item9));
    }

    public boolean matchesOption10() {
        return this.value.equals(this.context.getString(R.string.pref_edit_mode_item10));
    }

    public boolean matchesOption11() {
        return this.value.equals(this.context.getString(R.string.pref_edit_mode_item11));
    }
}
