/*
 * Builds one IssueFragment page per id in the supplied list, creating each page on demand from its
 * position, the total page count and the id at that position; the page count is simply the list
 * size.
 */
package com.talvero.rmappsuite.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talvero.rmappsuite.fragments.IssueFragment;

import java.util.List;

public class DetailPagerAdapter extends FragmentStatePagerAdapter
{
	private List<Integer> ids;
	
	public DetailPagerAdapter(FragmentManager fm, List<Integer> ids)
	{
		super(fm);
		this.ids = ids;
	}
	
	@Override
	public Fragment getItem(int position)
	{
		final int pageCount = getCount();
		final int propId = ids.get(position);
		
		return IssueFragment.newInstance(position, pageCount, propId);
	}
	
	@Override
	public int getCount() 
	{
		return ids.size();
	}
}
