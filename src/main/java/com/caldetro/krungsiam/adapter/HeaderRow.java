/*
 * Builds and binds a category header row in the option list, reusing a recycled view through the
 * ViewHolder kept in its tag. getView sets the header title and picks one of two background and
 * text color pairs from the position it is given. getViewType reports the HEADER_ROW ordinal.
 */
package com.caldetro.krungsiam.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldetro.krungsiam.R;

public class HeaderRow implements OptionRow {

    private final LayoutInflater inflater;
    private final HeaderOptionItem optionItem;

    public HeaderRow(LayoutInflater inflater, BeOptionItem optionItem) {
        // The cast requires the given item to be a HeaderOptionItem.
        this.optionItem = (HeaderOptionItem) optionItem;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView) {
        final View view;
        final ViewHolder holder;
        if (convertView == null) {
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.option_header_row, null);
            TextView titleView = (TextView) viewGroup.findViewById(R.id.option_header_title);
            holder = new ViewHolder(titleView);
            viewGroup.setTag(holder);
            view = viewGroup;
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleView.setText(optionItem.getTitle());
        // The adapter passes the header's index among headers only, so successive headers
        // alternate; e.g. the third header gets 2 and uses the bg1/text1 pair. Both branches set
        // both colors, so a recycled view never keeps another row's colors.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.color.menu_cat_bg1);
            holder.titleView.setTextColor(inflater.getContext().getResources().getColor(R.color.menu_cat_text1));
        } else {
            view.setBackgroundResource(R.color.menu_cat_bg2);
            holder.titleView.setTextColor(inflater.getContext().getResources().getColor(R.color.menu_cat_text2));
        }
        return view;
    }

    @Override
    public int getViewType() {
        return OptionRowType.HEADER_ROW.ordinal();
    }

    private static class ViewHolder {
        private final TextView titleView;

        private ViewHolder(TextView titleView) {
            this.titleView = titleView;
        }
    }

}
