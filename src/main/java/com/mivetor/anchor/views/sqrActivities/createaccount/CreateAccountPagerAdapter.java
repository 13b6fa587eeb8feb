/*
 * Turns an ordered list of integer page types into the create-account fragments shown by a
 * ViewPager, one page per list entry. getItem maps each type to a fragment class. instantiateItem
 * and destroyItem keep a position-indexed record of the fragments currently alive, so callers can
 * reach them through getFragment. setPageTypes swaps the list and, because getItemPosition reports
 * every page as gone, forces the pager to rebuild all pages from the new types.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.mivetor.anchor.views.sqrActivities.createaccount.fragments.CreateAccountCompanyNameFragment;
import com.mivetor.anchor.views.sqrActivities.createaccount.fragments.CreateAccountEmailFragment;
import com.mivetor.anchor.views.sqrActivities.createaccount.fragments.CreateAccountFirstNameLastNameFragment;
import com.mivetor.anchor.views.sqrActivities.createaccount.fragments.CreateAccountFragment;
import com.mivetor.anchor.views.sqrActivities.createaccount.fragments.CreateAccountMobilePhoneFragment;
import com.mivetor.anchor.views.sqrActivities.createaccount.fragments.CreateAccountPasswordFragment;
import com.mivetor.anchor.views.sqrActivities.createaccount.fragments.CreateAccountPayFragment;
import com.mivetor.anchor.views.sqrActivities.createaccount.fragments.CreateAccountRetypePasswordFragment;
import com.mivetor.anchor.views.sqrActivities.createaccount.fragments.CreateAccountSmsCodeFragment;

import java.util.ArrayList;

/**
 * ViewPager adapter that manages displayed view.
 */
class CreateAccountPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Page types (fragments to create).
     */
    private ArrayList<Integer> pageTypes;
    /**
     * Instantiated fragments by position.
     */
    private SparseArray<Fragment> fragments;

    /**
     * Copies the caller's list into a list the adapter owns, so later changes to the argument do
     * not change the page count until setPageTypes is called.
     */
    CreateAccountPagerAdapter(FragmentManager fragmentManager, ArrayList<Integer> pageTypes) {
        super(fragmentManager);

        this.pageTypes = new ArrayList<Integer>();
        this.fragments = new SparseArray<Fragment>();

        this.pageTypes.clear();
        this.pageTypes.addAll(pageTypes);
    }

    @Override
    public int getCount() {
        return this.pageTypes.size();
    }

    @Override
    public Fragment getItem(int position) {
        CreateAccountFragment fragment;

        // Most types come in pairs that share a fragment class; for example 0 and 7 both give the
        // mobile phone page, while 6 and 9 have no pair. Unknown types yield null, and a null list
        // entry throws when the switch unboxes it.
        switch (this.pageTypes.get(position)) {
            case 0:
            case 7:
                fragment = CreateAccountMobilePhoneFragment.newInstance();
                break;
            case 1:
            case 8:
                fragment = CreateAccountFirstNameLastNameFragment.newInstance();
                break;
            case 2:
            case 10:
                fragment = CreateAccountEmailFragment.newInstance();
                break;
            case 3:
            case 11:
                fragment = CreateAccountPasswordFragment.newInstance();
                break;
            case 4:
            case 12:
                fragment = CreateAccountRetypePasswordFragment.newInstance();
                break;
            case 5:
            case 13:
                fragment = CreateAccountSmsCodeFragment.newInstance();
                break;
            case 6:
                fragment = CreateAccountPayFragment.newInstance();
                break;
            case 9:
                fragment = CreateAccountCompanyNameFragment.newInstance();
                break;
            default:
                fragment = null;
                break;
        }

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: pages are always recreated
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment restored from saved state rather than a new one;
        // recording it here keeps getFragment pointing at the instance actually attached.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);

        fragments.put(position, fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the entry first means getFragment returns null for positions the pager has
        // dropped.
        fragments.remove(position);

        super.destroyItem(container, position, object);
    }

    /**
     * Gets fragment.
     *
     * @param position Position.
     *
     * @return Fragment.
     */
    Fragment getFragment(int position) {
        // Returns null for positions that are not currently instantiated.
        return fragments.get(position);
    }

    /**
     * Gets page type.
     *
     * @param position Position.
     *
     * @return Page type.
     */
    int getPageType(int position) {
        return pageTypes.get(position);
    }

    /**
     * Sets page types (fragments to create).
     *
     * @param pageTypes Page types.
     */
    void setPageTypes(ArrayList<Integer> pageTypes) {
        this.pageTypes.clear();
        this.pageTypes.addAll(pageTypes);

        // Makes the pager query getItemPosition, which answers POSITION_NONE for every fragment,
        // so all pages are rebuilt from the new list.
        notifyDataSetChanged();
    }
}
