/*
 * Supplies the two pages of the account screen: login at position 0 and register at position 1.
 * Tab titles are read from string resources. The page count comes from the title list, so the
 * titles and the getItem switch must stay in the same order.
 */
package com.fenranix.auth.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenranix.auth.R;
import com.fenranix.auth.fragment.AccountLoginFragment;
import com.fenranix.auth.fragment.AccountRegisterFragment;

import java.util.ArrayList;

public class WecanLogInPagerAdapter extends FragmentPagerAdapter{

    private ArrayList<String> fragments = new ArrayList<>();
    public WecanLogInPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        fragments.add(context.getString(R.string.account_login_bar));
        fragments.add(context.getString(R.string.account_resigster_bar));
    }

    @Override
    public Fragment getItem(int pos) {
        // getCount is 2, so the pager asks only for positions 0 and 1.
        switch (pos){
            case 0 :
                return new AccountLoginFragment();
            case 1 :
                return new AccountRegisterFragment();
                default:
                    return null;
        }
    }
    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public String getPageTitle(int position) {
        return fragments.get(position);
    }
}
