/*
 * Callback that Dialog.close() invokes before it clears the dialog's items.
 */
package unnamed;

public interface DialogListener {

    void onMenuClosed(Dialog dialog);
}
