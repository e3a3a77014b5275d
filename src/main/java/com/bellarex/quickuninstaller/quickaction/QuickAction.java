/*
 * Builds a popup menu whose entries are text views in one LinearLayout hosted by a focusable
 * PopupWindow. Items must be added and the listener set before show drops the window below the
 * anchor. Each entry's click handler calls whatever listener is set at click time with the entry's
 * position and id, then dismisses the window.
 */
package com.bellarex.quickuninstaller.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup at an anchor view that lists action items, each with its icon and title. A tap on an item
 * reports its position and id to the listener and closes the popup.
 */
public class QuickAction {
	private Context mContext;
	private LinearLayout mTrack;
	private PopupWindow mWindow;
	private OnActionItemClickListener mItemClickListener;

	/** The orientation is LinearLayout's: VERTICAL lists the items one below another. */
	public QuickAction(Context context,int orientation){
		mContext=context;
		mTrack=new LinearLayout(context);
		mTrack.setOrientation(orientation);
		mWindow=new PopupWindow(mTrack,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		// a background lets a touch outside close the popup
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void addActionItem(final ActionItem action){
		// The child count before adding is this item's index, so the first item gets position 0,
		// the second 1, and so on; it is captured once and never changes.
		final int pos=mTrack.getChildCount();
		TextView item=new TextView(mContext);
		item.setText(action.title);
		item.setTextColor(Color.BLACK);
		item.setCompoundDrawablesWithIntrinsicBounds(action.icon,null,null,null);
		item.setCompoundDrawablePadding(8);
		item.setPadding(16,8,16,8);
		item.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(mItemClickListener!=null){
					mItemClickListener.onItemClick(QuickAction.this,pos,action.actionId);
				}
				// Dismissing after the listener call closes the popup even when no listener is
				// set.
				mWindow.dismiss();
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener){
		mItemClickListener=listener;
	}

	public void show(View anchor){
		mWindow.showAsDropDown(anchor);
	}

	public interface OnActionItemClickListener{
		void onItemClick(QuickAction source,int pos,int actionId);
	}
}
