package app.dialog.type;

/**
 * The button sets that MessageDialogFragment can show.
 */
public enum DialogButtonType {
    TYPE_CLOSE,
    TYPE_YESNO,
    TYPE_OKCANCEL,
    TYPE_2BUTTON,
    TYPE_3BUTTON
}
