package com.selletor.apps;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds a list row's icon, name and size views so that recycled rows skip findViewById.
 */
class ViewHolder {
    ImageView icon;
    TextView nameView;
    TextView sizeView;
}
