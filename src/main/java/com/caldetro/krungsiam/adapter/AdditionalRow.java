/*
 * Builds and binds the list row for one additional option shown with a check box, reusing a
 * recycled view through the ViewHolder kept in its tag. The row holds one AdditionalOptionItem:
 * getView copies its title and selected state into the views. The check box listener, attached
 * once when the view is inflated, writes user changes back into whichever item sits in the check
 * box tag and passes the inner option item to the registered OnAdditionalRowListener. getViewType
 * reports the ADDITIONAL_ROW ordinal, so the list only hands this row views inflated for the same
 * type.
 */
package com.caldetro.krungsiam.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.fragment.NewMenuItemFragment;

public class AdditionalRow implements OptionRow {

    private OnAdditionalRowListener mListener;

    private final LayoutInflater inflater;
    private final AdditionalOptionItem optionItem;

    public void setOnAdditionalRowListener(OnAdditionalRowListener eventListener) {
        mListener = eventListener;
    }

    public AdditionalRow(LayoutInflater inflater, BeOptionItem optionItem) {
        // The cast requires the given item to be an AdditionalOptionItem and throws
        // ClassCastException otherwise.
        this.optionItem = (AdditionalOptionItem) optionItem;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView) {
        final View view;
        final ViewHolder holder;
        if (convertView == null) {
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.option_additional_row, null);
            TextView titleView = (TextView) viewGroup.findViewById(R.id.option_additional_title);
            CheckBox optionalCheckBox = (CheckBox) viewGroup.findViewById(R.id.option_additional_checkbox);
            holder = new ViewHolder(titleView, optionalCheckBox);
            holder.optionalCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Reads the item from the tag rather than using optionItem, because
                            // this listener stays attached to the view while recycling moves it
                            // between rows.
                            AdditionalOptionItem aditionalItem =
                                    (AdditionalOptionItem) holder.optionalCheckBox.getTag();
                            aditionalItem.setSelected(isChecked);
                            // Without a listener the change is still stored in the item, only not
                            // reported.
                            if (mListener != null) {
                                mListener.onCheckdChanged(aditionalItem.getOptionItem(), isChecked);
                            }
                        }
                    });
            viewGroup.setTag(holder);
            view = viewGroup;
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every call, so a recycled view's check box acts on this row's item.
        holder.optionalCheckBox.setTag(optionItem);
        holder.titleView.setText(optionItem.getTitle());
        // setChecked fires the listener when the state changes; the tag is already set above, so
        // the callback acts on this row's item and re-reports its stored value.
        holder.optionalCheckBox.setChecked(optionItem.isSelected());
        return view;
    }

    @Override
    public int getViewType() {
        return OptionRowType.ADDITIONAL_ROW.ordinal();
    }

    static class ViewHolder {
        final TextView titleView;
        final CheckBox optionalCheckBox;

        private ViewHolder(TextView titleView, CheckBox optionalCheckBox) {
            this.titleView = titleView;
            this.optionalCheckBox = optionalCheckBox;
        }
    }

    public interface OnAdditionalRowListener {
        void onCheckdChanged(NewMenuItemFragment.OptionItem additionalItem, boolean isSelected);
    }

}
