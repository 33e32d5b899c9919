/*
 * Pairs a fragment object with the title shown for it.
 */
package com.solnemex.android.beauty.beauty_utils;

public class FragmentInfo
{
	public Object fragment;
	public String title;


	public FragmentInfo(Object fragment, String title)
	{
		this.fragment = fragment;
		this.title = title;
	}
}
