package app.ids;

/**
 * Fixed layout id constants. The class is abstract and holds no state.
 */
public abstract class LayoutIds {

  public static final int PRIMARY_LAYOUT = 2131427332;

  public static final int SECONDARY_LAYOUT = 2131427358;
}
