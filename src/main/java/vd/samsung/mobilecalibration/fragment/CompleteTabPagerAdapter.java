/*
 * Supplies the pages of the completion tabs: position 0 builds a CompleteBeforeFragment and
 * position 1 a CompleteAfterFragment, each with the same Bundle as arguments.
 * FragmentStatePagerAdapter calls getItem whenever it needs a page, so each call makes a new
 * fragment.
 */
package vd.samsung.mobilecalibration.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import vd.samsung.mobilecalibration.util.Logger;

public class CompleteTabPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "CompleteTabPagerAdapter";
    private int tabCount;
    private Bundle bundle;

    public CompleteTabPagerAdapter(FragmentManager fm, int tabCount, Bundle bundle){
        super(fm);
        this.tabCount = tabCount;
        this.bundle = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 and 1 have a page; any other position returns null.
        switch(position){
            case 0 :
                Logger.d(TAG,"beforeTab call");
                CompleteBeforeFragment completeBeforeFragment = new CompleteBeforeFragment();
                completeBeforeFragment.setArguments(bundle);
                return completeBeforeFragment;

            case 1 :
                Logger.d(TAG,"afterTab call");
                CompleteAfterFragment completeAfterFragment = new CompleteAfterFragment();
                completeAfterFragment.setArguments(bundle);
                return completeAfterFragment;

            default:
                return null;
        }

    }

    @Override
    public int getCount() {
        // The pager takes its page count from this constructor value, not from the number of cases
        // in getItem.
        return this.tabCount;
    }
}
