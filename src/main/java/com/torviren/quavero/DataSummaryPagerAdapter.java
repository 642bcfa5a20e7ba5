/*
 * Supplies a ViewPager's pages from a list of page descriptions, each naming a fragment class, a
 * title, an argument bundle and an icon. It holds one current DataRange. getItem writes that range
 * into the page's args before instantiating the fragment. After setDataRange and
 * notifyDataSetChanged, getItemPosition pushes the range into each existing DataRangeAware
 * fragment.
 */
package com.torviren.quavero;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.torviren.quavero.phone.DataRangeAware;

import java.util.ArrayList;
import java.util.List;

public class DataSummaryPagerAdapter extends FragmentStatePagerAdapter {
	private final Context context;
	private List<DataSummaryPage> pages = new ArrayList<DataSummaryPage>();
	/**
	 * Starts as the last 24 hours until setDataRange is called.
	 */
	private DataRange dataRange = DataRange.LAST_24_HOURS;

	public DataSummaryPagerAdapter(Context context, FragmentManager fragmentManager) {
		super(fragmentManager);
		this.context = context;
	}

	public void setDataRange(DataRange dataRange) {
		this.dataRange = dataRange;
	}

	public void addPage(String className, String title, Bundle args, int icon) {
		pages.add(new DataSummaryPage(className, title, args, icon));
	}

	@Override
	public Fragment getItem(int position) {
		DataSummaryPage page = getPageInfo(position);
		// Changes the stored args bundle in place, so a page recreated later gets whatever range
		// is current at that time.
		dataRange.saveToBundle(page.args);
		Fragment fragment = Fragment.instantiate(context, page.className, page.args);
		Log.d("DataSummaryFragment", "position " + position);
		return fragment;
	}

    // Passes the current data range to existing pages when
    // notifyDataSetChanged is called
    @Override
    public int getItemPosition(Object object) {
	    // The else branch runs when dataRange is null or when the fragment is not DataRangeAware.
	    if(dataRange!=null && object instanceof DataRangeAware){
            ((DataRangeAware) object).setDataRange(dataRange);
        } else{
            com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).getLogger().error("Yo ! Datarange was null when notifyDataSetChanged was invoked on ViewPager.");
        }

        // The superclass returns POSITION_UNCHANGED, so existing fragments are kept and updated in
        // place rather than recreated.
        return super.getItemPosition(object);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	public DataSummaryPage getPageInfo(int position) {
		// Throws IndexOutOfBoundsException for any position outside 0 to getCount() - 1.
		return pages.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pages.get(position).title;
	}

    public DataRange getDataRange() {
        return this.dataRange;
    }
}
