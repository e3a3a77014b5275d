/*
 * Holds the id, title and icon of one popup entry; QuickAction reads these package-private fields
 * when it builds the entry's view.
 */
package com.bellarex.quickuninstaller.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: the id passed back on a tap, its title and icon.
 */
public class ActionItem {
	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId,String title,Drawable icon){
		this.actionId=actionId;
		this.title=title;
		this.icon=icon;
	}
}
