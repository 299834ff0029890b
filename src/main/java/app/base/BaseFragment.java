package app.base;

import android.os.Bundle;

/**
 * Base of the stamp collection tabs: the web base fragment (layout, screen tracking, messages)
 * with the layout named by getLayoutId and the hooks that the stamp screens fill in.
 */
public abstract class BaseFragment extends app.web.BaseFragment {

    protected abstract int getLayoutId();

    @Override
    protected int getLayoutResId() {
        return getLayoutId();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setupViews(savedInstanceState);
    }

    /** Sets up the views after the layout is inflated. */
    protected void setupViews(Bundle savedInstanceState) {
    }

    protected String getTitle() {
        return null;
    }

    /** The screen is tracked under its title. */
    @Override
    protected String getScreenName() {
        return getTitle();
    }

    /** Reloads the shown data. */
    public void refresh() {
    }

    /** Puts the screen back to its first state. */
    public void resetView() {
    }

    protected void showErrorDialog(String msg) {
        showMessage(msg);
    }

    /** The account was deleted on the server: the screen closes. */
    protected void handleDeletedAccount() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
