/*
 * Supplies the wizard's four step fragments in a fixed order. It keeps the pager it was built with
 * in a static field, which getPager returns, and it hands that pager to each fragment's
 * newInstance.
 */
package com.zenlavio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class NewPollAdapter extends FragmentPagerAdapter {

    static CustomViewPager pager;

    public NewPollAdapter(FragmentManager fm, CustomViewPager pager) {
        super(fm);
        NewPollAdapter.pager = pager;
    }

    static CustomViewPager getPager(){
        return pager;
    }

    @Override
    public int getCount() {
        // Fixes the page count at four, so getItem is asked only for indices 0 to 3.
        return 4;
    }

    @Override
    public Fragment getItem(int i) {
        switch (i){
            case 0:
                return step1.newInstance("FirstFragment",pager);
            case 1:
                return step2.newInstance("SecondFragment",pager);
            case 2:
                return step3.newInstance("ThirdFragment",pager);
            case 3:
                return stepFinal.newInstance("FinalFragment",pager);
        }
        // Reached only for an index outside 0 to 3, which getCount rules out.
        return null;
    }
}
