/*
 * Feeds a pager five fixed pages. Positions 0 to 2 are place lists built with their own position,
 * 3 is points of interest and 4 is the inbox.
 */
package com.solnotra.superloc;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainViewPagerAdapter extends FragmentPagerAdapter {
  Context ctx;
  
  public MainViewPagerAdapter(Context ctx, FragmentManager mgr) {
    super(mgr);
    this.ctx=ctx;
  }
  
  @Override
  public int getCount() {
    return(5);
  }
  
  @Override
  public Fragment getItem(int position) {
	  if (position==3) return(PoiFragment.newInstance());
	  else if (position==4) return (InboxFragment.newInstance());
	  else return(MainFragment.newInstance(position));
  }
  
  @Override
  public String getPageTitle(int position) {
	  String title="";
	  
	  // Titles are fixed English strings, and a position outside 0 to 4 gets an empty title.
	  switch (position) {
	  case 0:
		  title="Near Me";
		  break;
	  case 1:
		  title="By Me";
		  break;
	  case 2:
		  title="Favorite";
		  break;
	  case 3:
		  title="Point of Interest";
		  break;
	  case 4:
		  title="Inbox";
		  break;
	  }
	  return(title);
  }
}
