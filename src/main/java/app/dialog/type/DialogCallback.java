package app.dialog.type;

import android.content.DialogInterface;

/**
 * Receives the buttons and the cancel of a MessageDialogFragment, as its target fragment or as
 * its activity.
 */
public interface DialogCallback {
    boolean onDialogButton(DialogInterface dialog, int which);

    void onDialogCancel(DialogInterface dialog);
}
