/*
 * Maps action-bar tab positions 0, 1 and 2 to TopActivity.fragmentType values "card", "usb" and
 * "phone". It adds this listener's fragment to R.id.fragment_container when its tab is selected
 * and removes it when the tab is unselected.
 */
package com.draratro.pwsmanager;

import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

class MyTabsListener implements ActionBar.TabListener {
	public SherlockFragment fragment;
	public FragmentTransaction fragmentTransaction;

	public MyTabsListener(SherlockFragment fragment) {
		this.fragment = fragment;
	}

	public MyTabsListener(SherlockFragment fragment, FragmentTransaction fragmentTransaction) {
		this.fragment = fragment;
		this.fragmentTransaction = fragmentTransaction;
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Positions other than 0 to 2 leave fragmentType unchanged.
		switch (tab.getPosition()) {
		case 0:
			TopActivity.fragmentType = "card";
			break;
		case 1:
			TopActivity.fragmentType = "usb";
			break;
		case 2:
			TopActivity.fragmentType = "phone";
			break;
		default:
		}
		System.out.println("onTabSelected "+tab.getPosition()+" "+TopActivity.fragmentType);
		// fragmentType is updated before the add is queued on the transaction.
		ft.add(R.id.fragment_container, fragment);

	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		System.out.println("onTabUnselected "+tab.getPosition());
		// Removing on unselect pairs with adding on select, so the container holds only the
		// current tab's fragment.
		ft.remove(fragment);
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		System.out.println("onTabReselected "+tab.getPosition());
		// The selected tab's fragment was added when it was selected (that add may still be
		// pending), so it has a fragment manager and is not added again.
		if (fragment.getFragmentManager() == null)
			ft.add(R.id.fragment_container, fragment);
	}
}
