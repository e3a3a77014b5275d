/*
 * Builds one PInfo row for each installed package that lacks the system flag. Each row gets the
 * label, package name, version, icon and last-update time with its default-locale date text, plus
 * the APK size in kilobytes read from the source file. A static helper rounds doubles to a given
 * number of decimal places.
 */
package com.bellarex.quickuninstaller.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the installed apps that the system's uninstall screen can remove; system apps are left out.
 */
public class AppLoader {
	private PackageManager pm;

	public AppLoader(Context context){
		pm=context.getPackageManager();
	}

	public List<PInfo> getPackages(){
		List<PInfo> list=new ArrayList<PInfo>();
		// Flag 0 asks for no extra package data; rows come out in the order the package manager
		// reports, with no sorting here.
		for(PackageInfo p:pm.getInstalledPackages(0)){
			ApplicationInfo ai=p.applicationInfo;
			if((ai.flags & ApplicationInfo.FLAG_SYSTEM)!=0){
				continue;
			}
			PInfo info=new PInfo();
			info.appname=ai.loadLabel(pm).toString();
			info.pname=p.packageName;
			info.versionName=p.versionName;
			info.icon=ai.loadIcon(pm);
			info.updatedDate=new Date(p.lastUpdateTime);
			info.date=DateFormat.getDateInstance().format(info.updatedDate);
			// the APK's size in KB
			info.packageSize=new File(ai.sourceDir).length()/1024;
			list.add(info);
		}
		return list;
	}

	/**
	 * Rounds through an exact BigDecimal of the double, using the int rounding-mode constants, so
	 * round(2.5, 0, BigDecimal.ROUND_HALF_UP) gives 3.0.
	 */
	public static double round(double value,int scale,int roundingMode){
		return new BigDecimal(value).setScale(scale,RoundingMode.valueOf(roundingMode)).doubleValue();
	}

	public static class PInfo{
		public String appname;
		public String pname;
		public String versionName;
		public Drawable icon;
		public String date;
		public Date updatedDate;
		public long packageSize;
		public boolean isChecked;
	}
}
