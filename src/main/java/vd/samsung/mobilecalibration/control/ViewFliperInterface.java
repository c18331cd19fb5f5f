/*
 * Contract for a view that can be paused and resumed.
 */
package vd.samsung.mobilecalibration.control;

public interface ViewFliperInterface {
    public void viewPause();
    public void viewResume();

}
