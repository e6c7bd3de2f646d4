/*
 * Supplies list rows for the running apps. Each row shows the app's icon, label and memory size,
 * and tapping it opens that app's menu dialog. Rows are recycled, with a ViewHolder stored in the
 * view's tag.
 */
package com.selletor.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import selletor.devicestorageinfo.R;

public final class TaskListAdapter extends BaseAdapter {
    private ArrayList<RunningApp> runningApps;
    private LayoutInflater inflater;
    private PackageManager packageManager;

    /**
     * Keeps the caller's list itself, so the list must not change while the adapter is in use
     * unless the adapter is notified.
     */
    public TaskListAdapter(Context context, ArrayList<RunningApp> runningApps) {
        inflater = LayoutInflater.from(context);
        this.runningApps = runningApps;
        packageManager = context.getPackageManager();
    }

    public int getCount() {
        return runningApps.size();
    }

    public Object getItem(int position) {
        return runningApps.get(position);
    }

    /**
     * The position doubles as the id, so ids are not stable across reloads.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder tag, so the findViewById lookups happen
        // only when a new row is inflated.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_main, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.list_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.list_name);
            holder.sizeView = (TextView) convertView.findViewById(R.id.list_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final RunningApp app = runningApps.get(position);
        convertView.setVisibility(View.VISIBLE);
        // The icon is loaded again on every bind.
        holder.icon.setImageDrawable(app.getAppInfo().loadIcon(packageManager));
        holder.nameView.setText(app.getLabel());
        MemoryInfoCache.MemoryInfo memoryInfo = app.getMemoryInfo();
        if (memoryInfo == null) {
            holder.sizeView.setText(R.string.memory_unknown);
        } else {
            // Divides the size by 1024 and adds a K suffix; for example, a size of 204800 shows as
            // 200K.
            int sizeKb = (int) Math.ceil(memoryInfo.size / 1024);
            holder.sizeView.setText(sizeKb + "K");
        }
        // Replaced on every bind, so a recycled row opens the menu for the app it currently shows,
        // captured through the final app variable.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContextMenus.getInstance().buildMenuDialog(app).show();
            }
        });
        return convertView;
    }
}
