/*
 * Adapts a caller-owned fragment list to a pager. The list is kept by reference, so getItem and
 * getCount read its current contents.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * One page per fragment of the list, in list order.
 */
public class MyFragmentPageAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragmentList;

	public MyFragmentPageAdapter(FragmentManager fm, ArrayList<Fragment> list) {
		super(fm);
		fragmentList = list;
	}

	@Override
	public Fragment getItem(int position) {
		// A position outside the list throws IndexOutOfBoundsException from ArrayList.
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}
}
