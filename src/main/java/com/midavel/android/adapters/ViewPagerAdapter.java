/*
 * Pager adapter backed by an in-memory fragment list, where each add, remove or clear notifies the
 * pager.
 */
package com.midavel.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> mItems;

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
        mItems = new ArrayList<Fragment>();
    }

    @Override
    public Fragment getItem(int i) {
        // Positions past the end return null instead of throwing.
        return i < mItems.size() ? mItems.get(i) : null;
    }

    @Override
    public int getItemPosition(Object object) {
        Fragment fr = (Fragment) object;
        int pos = mItems.indexOf(fr);
        // Fragments no longer in the list report POSITION_NONE, so after notifyDataSetChanged the
        // pager drops their pages instead of keeping them cached.
        return pos < 0 ? POSITION_NONE : pos;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Returns the live list; changes made through it do not call notifyDataSetChanged.
     */
    public ArrayList<Fragment> getItems() {
        return mItems;
    }

    public void addItem(Fragment fr) {
        mItems.add(fr);
        notifyDataSetChanged();
    }

    public void removeItem(Fragment fr) {
        if (fr != null) {
            // The fragment's onDestroyView is invoked directly before the fragment leaves the
            // list.
            fr.onDestroyView();
        }
        mItems.remove(fr);
        notifyDataSetChanged();
    }

    public void removeItem(int pos) {
        Fragment fr = mItems.get(pos);
        removeItem(fr);
    }

    public void clearItems()
    {
        mItems.clear();
        notifyDataSetChanged();
    }

}
