package com.mivetor.anchor.views.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.fragments.CallHistoryFragment;
import com.mivetor.anchor.views.fragments.ContactsFragment;
import com.mivetor.anchor.views.fragments.MessagesFragment;
import com.mivetor.anchor.views.fragments.SettingsFragment;

import android.support.v4.content.ContextCompat;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    private Context context = null;

    private final int[] tabIcons = new int[] {
            R.drawable.ic_va_tab_contacts,
            R.drawable.ic_va_tab_recent_calls,
            R.drawable.ic_va_tab_messages,
            R.drawable.ic_va_tab_settings
    };

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new ContactsFragment() :
                (position == 1 ? new CallHistoryFragment() :
                        (position == 2 ? new MessagesFragment() : new SettingsFragment()));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        SpannableString sb = new SpannableString(" ");
        Drawable d = ContextCompat.getDrawable(context, tabIcons[position]);
        if (d != null){
            // Replace blank spaces with image icon
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return sb;
        }

        return sb;
    }

    @Override
    public int getCount() {
        return tabIcons.length;
    }
}
