/*
 * Wraps a list of fragments that must not be null; getList returns that same list, not a copy.
 */
package com.midavel.android;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class Item
{
	private ArrayList<Fragment> mList;
	public Item(ArrayList<Fragment> list)
	{
		if(list == null)
			throw new NullPointerException("list");
		mList = list;
	}

	public ArrayList<Fragment> getList()
	{
		return mList;
	}
}
