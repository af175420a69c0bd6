package com.talvero.rmappsuite.adapter;

import android.support.v4.a.i;
import android.support.v4.a.n;
import android.support.v4.a.s;

import com.talvero.rmappsuite.fragments.IssueFragment;

import java.util.List;

public class DetailPagerAdapter extends s
{
	private List<Integer> ids;
	
	public DetailPagerAdapter(n fm, List<Integer> ids)
	{
		super(fm);
		this.ids = ids;
	}
	
	@Override
	public i a(int position)
	{
		final int pageCount = b();
		// Each page gets its index, the total count and the id at that index, so the order of ids
		// sets the page order.
		final int propId = ids.get(position);
		
		return IssueFragment.newInstance(position, pageCount, propId);
	}
	
	@Override
	public int b() 
	{
		return ids.size();
	}
}
