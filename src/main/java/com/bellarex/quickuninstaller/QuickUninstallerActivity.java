/*
 * Lists installed apps, lets the user check several of them, and uninstalls the checked apps one
 * after another through the system uninstall screen. onCreate loads the packages from AppLoader on
 * a background thread. A Handler then builds the AppListAdapter on the main thread, attaches the
 * list and applies the name sort. The uninstall button pushes the checked package names onto
 * checkedAppList, and each return from an uninstall screen into onActivityResult pops the next
 * name; once the stack is empty, the package list is reloaded. A popup menu offers unselect, share
 * and rate, and the back key is held until a stored preference shows that the rate dialog was
 * answered.
 */
package com.bellarex.quickuninstaller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellarex.quickuninstaller.quickaction.ActionItem;
import com.bellarex.quickuninstaller.quickaction.QuickAction;
import com.bellarex.quickuninstaller.util.AppListAdapter;
import com.bellarex.quickuninstaller.util.AppLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class QuickUninstallerActivity extends Activity {
	
	private Typeface face;//typeface
	private AppLoader loader;
	/**
	 * Written by the loader thread and by onActivityResult, and sorted in place by sortClick;
	 * because the adapter is built on this same list, sorting it reorders the shown rows.
	 */
	private List<AppLoader.PInfo> infoList;
	private ListView appListView;
	private Button sortd;
	private Button sortn;
	private Button sorts;
	private Button btuninstall;
	private ImageButton actionMenu;
	private Handler loadReadyHandler;
	/**
	 * Package names still waiting to be uninstalled; the button handler fills it and
	 * onActivityResult drains it, one name per system uninstall screen.
	 */
	private Stack<String> checkedAppList;
	private Context mContext;
	/**
	 * Action ids matched in onItemClick to choose what a popup menu entry does.
	 */
	private static final int ID_UNSELECT_ALL = 1;
	private static final int ID_SHARE = 2;
	private static final int ID_RATE = 3;
	private static final int ID_NOTIFICATION = 3;
	private SharedPreferences app_preferences;
	private AppListAdapter adapter;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main);
        sortd=findViewById(R.id.sortdate);
        sortn=findViewById(R.id.sortname);
        sorts=findViewById(R.id.sortsize);
        btuninstall=findViewById(R.id.btuninstall);
        actionMenu=findViewById(R.id.actionmenu);
        face=Typeface.createFromAsset(getAssets(), "fonts/font.ttf");
        sortd.setTypeface(face);
		sortn.setTypeface(face);
		sorts.setTypeface(face);
		btuninstall.setTypeface(face);
		loader=new AppLoader(this);
		checkedAppList=new Stack<String>();
		app_preferences=PreferenceManager.getDefaultSharedPreferences(this);
		mContext=this;
		LinearLayout listContainer=findViewById(R.id.listContainer);
		appListView=new ListView(this);
		// Created on the main thread, so handleMessage runs there and may touch views; the list
		// view is only added to the layout once the data is ready.
		loadReadyHandler=new Handler(){
			public void handleMessage(Message msg){
				adapter=new AppListAdapter(infoList,mContext);
				appListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();		
				listContainer.addView(appListView);
				// A bare View carrying the sort-by-name id lets sortClick set the toggle look and
				// apply name order as the initial sort.
				View nameToggle=new View(mContext);
				nameToggle.setId(R.id.sortname);
				sortClick(nameToggle);
			}
		};	
		new Thread(new Runnable(){
			@Override
			public void run(){
				// getPackages runs off the main thread; the handler is signalled 200 ms after the
				// list is assigned.
				infoList=loader.getPackages();
				loadReadyHandler.sendEmptyMessageDelayed(0, 200);
			}
		}).start();
		//options popup menu
		ActionItem unselect=new ActionItem(ID_UNSELECT_ALL,"Unselect All",getResources().getDrawable(R.drawable.menu_info));
		ActionItem share=new ActionItem(ID_SHARE,"Share App",getResources().getDrawable(R.drawable.menu_info));
		ActionItem rate=new ActionItem(ID_RATE,"Rate this App",getResources().getDrawable(R.drawable.menu_info));
		final QuickAction quickAction=new QuickAction(this, LinearLayout.VERTICAL);
		quickAction.addActionItem(unselect);
		quickAction.addActionItem(share);
		quickAction.addActionItem(rate);
		actionMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				quickAction.show(v);
			}
		});
		btuninstall.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				try{
				// Before the load message is handled, adapter is null; the resulting exception is
				// caught below, so the press does nothing.
				List<String> appList=adapter.getCheckedItems();
				// Names are pushed in list order, so the last checked app is uninstalled first:
				// checked [a, b, c] gives c, then b, then a. Only the first uninstall starts here;
				// onActivityResult starts the rest.
				for(String data:appList){
			        checkedAppList.push(data);
				}	
				if(!checkedAppList.isEmpty()){
					uninstallApp(checkedAppList.pop());
				}
				}catch(Exception exception){
					
				}	
			}
		});
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source,int pos, int actionId) {
				if(actionId==ID_UNSELECT_ALL){
					unselectAll();
				} else if(actionId==ID_SHARE){
					shareApp();
				} else if(actionId==ID_RATE){
					rateApp();
				}
			}
		});
    }
    private void uninstallApp(String appPackageName){
   	    // A "package:" URI with ACTION_DELETE asks the system to show its uninstall confirmation
   	    // for that package; request code 1 is not checked on return.
   	    Uri packageURI=Uri.parse("package:"+appPackageName);
   	    Intent uninstallIntent=new Intent(Intent.ACTION_DELETE,packageURI);
   	    startActivityForResult(uninstallIntent,1);
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
   	// Runs whatever the result code is, so cancelling one uninstall still moves on to the next.
   	// When the stack is empty, the list is reloaded so removed apps disappear, in the order
   	// getPackages returns them.
   	if(checkedAppList.isEmpty()){
		infoList=loader.getPackages();
		adapter=new AppListAdapter(infoList,this);
		appListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}else{
		uninstallApp(checkedAppList.pop());
	}
   	super.onActivityResult(requestCode, resultCode, data);
    }
    public class SortByName implements Comparator<AppLoader.PInfo>{
		@Override
		public int compare(AppLoader.PInfo lhs, AppLoader.PInfo rhs) {
			return lhs.appname.compareTo(rhs.appname);
		}
	}
	public class SortBySize implements Comparator<AppLoader.PInfo>{
		@Override
		public int compare(AppLoader.PInfo lhs, AppLoader.PInfo rhs) {
			// Sorts larger packages first: lhs 10 and rhs 20 returns 1, which places lhs after
			// rhs; equal sizes return 0 and keep their order, since Collections.sort is stable.
			return lhs.packageSize<rhs.packageSize ? 1 : lhs.packageSize > rhs.packageSize ? -1 : 0;
		}
	}
	public class SortByDate implements Comparator<AppLoader.PInfo>{
		@Override
		public int compare(AppLoader.PInfo lhs, AppLoader.PInfo rhs) {
			// Orders rows by updatedDate's natural ordering via compareTo.
			return lhs.updatedDate.compareTo(rhs.updatedDate);
		}
	}
	/**
	 * Chooses the comparator from the view id. The chosen toggle gets the red background and white
	 * text, and the other two get the pressed look and black text. Before loading has finished,
	 * only the look changes and nothing is sorted.
	 */
	public void sortClick(View v){
		if(v.getId()==R.id.sortdate){
			sortd.setBackgroundResource(R.drawable.q_toggle_centerred);
			sortn.setBackgroundResource(R.drawable.q_toggle_pressedleft);
			sorts.setBackgroundResource(R.drawable.q_toggle_rightpressed);
			sortd.setTextColor(Color.WHITE);
			sortn.setTextColor(Color.BLACK);
			sorts.setTextColor(Color.BLACK);
			if(infoList!=null && adapter!=null){
				Collections.sort(infoList,new SortByDate());
				adapter.notifyDataSetChanged();
			}
		}else if(v.getId()==R.id.sortname){
			sortd.setBackgroundResource(R.drawable.q_toggle_centerpressed);
			sortn.setBackgroundResource(R.drawable.q_toggle_redleft);
			sorts.setBackgroundResource(R.drawable.q_toggle_rightpressed);
			sortd.setTextColor(Color.BLACK);
			sortn.setTextColor(Color.WHITE);
			sorts.setTextColor(Color.BLACK);
			if(infoList!=null && adapter!=null){
				Collections.sort(infoList, new SortByName());
				adapter.notifyDataSetChanged();
			}
		}else if(v.getId()==R.id.sortsize){
			sortd.setBackgroundResource(R.drawable.q_toggle_centerpressed);
			sortn.setBackgroundResource(R.drawable.q_toggle_pressedleft);
			sorts.setBackgroundResource(R.drawable.q_toggle_redright);
			sortd.setTextColor(Color.BLACK);
			sortn.setTextColor(Color.BLACK);
			sorts.setTextColor(Color.WHITE);
			if(infoList!=null && adapter!=null){
				Collections.sort(infoList, new SortBySize());
				adapter.notifyDataSetChanged();
			}
		}
	}
	private void unselectAll(){
		// Does nothing until the list has loaded.
		if(adapter!=null){
			adapter.resetItems();
			adapter.notifyDataSetChanged();
		}
	}
	private void shareApp(){
		Intent shareIntent=new Intent(android.content.Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Im using Quick App Uninstaller for Android!, free download it from Google Play store!");
	    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Quick App Uninstaller for Android!");
	    startActivity(Intent.createChooser(shareIntent,"Share..."));
	}
	private void rateApp(){
		// Builds the market details URI from this app's own package name.
		String appPackageName=getPackageName();
        Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id="+appPackageName));
        startActivity(intent);
	}
	/**
	 * Posts an ongoing notification that cannot be cleared and reopens this activity when tapped;
	 * the fixed id 1 makes a repeated call replace the earlier notification.
	 */
	private void showNotification(){
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager=(NotificationManager)getSystemService(ns);
		int icon=R.drawable.ic_launcher;
		CharSequence tickerText="Quick Uninstaller";
		long when=System.currentTimeMillis();
		@SuppressWarnings("deprecation")
		Notification notification=new Notification(icon,tickerText,when);
		Context context=getApplicationContext();
		CharSequence contentTitle="Quick Uninstaller";
		CharSequence contentText="Tap here to launch Quick Uninstaller!";
		Intent notificationIntent=new Intent(this,QuickUninstallerActivity.class);
		PendingIntent contentIntent=PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		final int HELLO_ID=1;
		notification.flags |= Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;
		mNotificationManager.notify(HELLO_ID, notification);
	}
	/**
	 * The rate button stores "isshown" as true, so showEndMessage stops showing the dialog, and
	 * then opens the store page. Close finishes the activity without storing the flag, so the
	 * dialog appears again on a later back press.
	 */
	private void showRateDialog(String title,String message){
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// Setting the rate button
		alertDialog.setButton("Rate This App", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				//write in the preference that its shown.
				SharedPreferences.Editor ed=app_preferences.edit();
				ed.putBoolean("isshown",true);
				ed.commit();
				goToRate();
				dialog.dismiss();
			}
		});
		alertDialog.setButton2("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				finish();
			}
		});
		// Showing Alert Message
		alertDialog.show();
	}
	private void goToRate(){
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.bellarex.quickuninstaller"));
		startActivity(intent);
	}
	/**
	 * Reloads the preferences and returns the flag as it was before any dialog is shown. While the
	 * flag is false, a back press shows the dialog and returns false, which skips the default back
	 * handling.
	 */
	private boolean showEndMessage(){
		app_preferences=PreferenceManager.getDefaultSharedPreferences(this);
		boolean isShown=app_preferences.getBoolean("isshown", false);
		if(!isShown){
			showRateDialog("Message from developer","There is a lot of effort in this app. if you liked it, please give 5 stars in the market and make the developer happy :) . if you have any problem with our app,please don't leave low rating. Contact us via contact@appmaker.example and we will fix them ASAP. thank you. our email: contact@appmaker.example");
		}
		return isShown;
	}
	private void toggleNotification(){
		boolean notification=app_preferences.getBoolean("notification", false);
		
	}
	@SuppressLint("NewApi") 
	@Override
	public void onBackPressed(){
		// leave only once the rate dialog has been accepted
		if(showEndMessage())
		super.onBackPressed();
	}
}
