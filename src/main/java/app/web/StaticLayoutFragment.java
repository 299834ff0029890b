/*
 * A ProgressFragment that only swaps in a different layout resource id.
 */
package app.web;

public class StaticLayoutFragment extends ProgressFragment {

  @Override
  protected int getLayoutRes() {
    return 2131558529;
  }

}
