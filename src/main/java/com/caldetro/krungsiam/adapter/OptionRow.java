/*
 * Contract for one list row: binds its view and reports its view type.
 */
package com.caldetro.krungsiam.adapter;

import android.view.View;

public interface OptionRow {
    public View getView(int position, View convertView);
    public int getViewType();
}
