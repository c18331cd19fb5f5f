/*
 * Contract for a settings view that can save its connection info and be paused or resumed.
 */
package vd.samsung.mobilecalibration.control;

public interface ViewFliperConnectSettingsInterface {

    public boolean saveConnectInfo();
    public void viewPause();
    public void viewResume();
}
