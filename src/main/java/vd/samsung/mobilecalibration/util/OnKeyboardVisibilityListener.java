/*
 * Callback for when the soft keyboard is shown or hidden.
 */
package vd.samsung.mobilecalibration.util;

/**
 * Told when the soft keyboard opens or closes, as the screen's layout listener sees it.
 */
public interface OnKeyboardVisibilityListener {
    public void onVisibilityChanged(boolean visible);
}
