/*
 * Exposes a single theme resource id as a literal int constant.
 */
package app.ids;

public abstract class ThemeIds {

  public static final int DEFAULT_THEME = 2131755012;

}
