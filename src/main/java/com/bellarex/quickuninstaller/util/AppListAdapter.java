/*
 * Adapts a list of PInfo app entries to list rows showing name, version, last-update date, icon,
 * size and a checkbox. Each row's checkbox reads and writes the isChecked flag on its PInfo, so
 * the shared list holds the selection state. getCheckedItems collects the package names of checked
 * entries, and resetItems clears every flag.
 */
package com.bellarex.quickuninstaller.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellarex.quickuninstaller.R;
import com.bellarex.quickuninstaller.util.AppLoader.PInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private List<PInfo> items;
    private Typeface face;

    public AppListAdapter(List<PInfo> list, Context c) {
        this.items = list;
        mContext = c;
        mInflater = LayoutInflater.from(c);
        // The font is loaded once here and applied to the three text views of every row.
        face = Typeface.createFromAsset(c.getAssets(), "fonts/font.ttf");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout baseLayout = (LinearLayout) mInflater.inflate(R.layout.listitem, null);
        TextView txtAppName = baseLayout.findViewById(R.id.lvitemtext);
        TextView txtDate = baseLayout.findViewById(R.id.lvtextdate);
        TextView txtSize = baseLayout.findViewById(R.id.lvtextsize);
        txtAppName.setTypeface(face);
        txtDate.setTypeface(face);
        txtSize.setTypeface(face);
        ImageView image = baseLayout.findViewById(R.id.lvappicon);
        CheckBox cb = baseLayout.findViewById(R.id.lvcheckbox);
        cb.setTag(items.get(position).pname);

        // The saved state is restored before the listener is attached, so restoring it does not
        // trigger the write-back below.
        if (items.get(position).isChecked == true) {
            cb.setChecked(true);
        }
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Storing the state on the shared PInfo, not on the view, is what lets
                // getCheckedItems and resetItems see it.
                items.get(position).isChecked = isChecked;
            }
        });
        PInfo data = items.get(position);
        txtAppName.setText(data.appname + " " + data.versionName);
        txtDate.setText("Last Update: " + data.date);
        image.setImageDrawable(data.icon);
        String size;
        // sizes are in KB; from 1000 KB on they are shown in MB
        if (data.packageSize >= 1000) {
            // Values are divided by 1024. For example, 2560 KB is shown as "2.5MB".
            double newsize = AppLoader.round(data.packageSize / 1024.0, 3, BigDecimal.ROUND_HALF_UP);
            size = newsize + "MB";
        } else {
            size = data.packageSize + "KB";
        }
        txtSize.setText(size);

        return baseLayout;
    }

    /**
     * Package names are returned in list order; if nothing is checked, the list is empty.
     */
    public List<String> getCheckedItems() {
        List<String> list = new ArrayList<String>();
        for (PInfo item : items) {
            if (item.isChecked)
                list.add(item.pname);
        }
        return list;
    }

    /**
     * Only the model flags change here; rows already on screen keep their checkboxes until getView
     * binds them again.
     */
    public void resetItems(){
    	for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isChecked) {
				items.get(i).isChecked = false;
			}
		}
    }
}
