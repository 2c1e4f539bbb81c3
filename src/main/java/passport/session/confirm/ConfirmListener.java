/*
 * Single callback for the accepting answer of a confirm dialog.
 */
package passport.session.confirm;

/**
 * Told when the user accepts a confirm dialog (ApkChannelReader.showConfirmDialog).
 */
public interface ConfirmListener {
    void onConfirm();
}
