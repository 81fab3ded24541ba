/*
 * Builds the list view for a RequiredOptionItem and lets the user pick exactly one of its options.
 * getView inflates or reuses a row tagged with a ViewHolder and shows the title and current
 * description. A click opens a single-choice AlertDialog of the options. A pick stores the option
 * as the item's selection, rewrites the description with the option's name and charge, closes the
 * dialog and then notifies the listener. The view type is the REQUIRE_ROW ordinal.
 */
package com.caldetro.krungsiam.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.fragment.NewMenuItemFragment;

/**
 * Required choice row; a click opens a single-choice dialog of the group's options. The chosen
 * option becomes the item's selection and is forwarded to the listener.
 */
public class RequiredRow implements OptionRow {

    /**
     * Optional; while null, a pick only updates the item.
     */
    private OnRequiredRowListener mListener;

    private final LayoutInflater inflater;
    private final RequiredOptionItem optionItem;

    public void setOnRequiredRowClickListener(OnRequiredRowListener eventListener) {
        mListener = eventListener;
    }

    public RequiredRow(LayoutInflater inflater, BeOptionItem optionItem) {
        // Throws ClassCastException unless the item is a RequiredOptionItem.
        this.optionItem = (RequiredOptionItem) optionItem;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView) {
        final View view;
        final ViewHolder holder;
        // No view to reuse, so a new row is inflated and its ViewHolder is stored as the tag for
        // later reuse.
        if (convertView == null) {
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.option_required_row, null);
            TextView titleView = (TextView) viewGroup.findViewById(R.id.option_required_title);
            TextView descriptionView = (TextView) viewGroup.findViewById(R.id.option_required_description);
            holder = new ViewHolder(titleView, descriptionView);
            viewGroup.setTag(holder);
            view = viewGroup;
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleView.setText(optionItem.getTitle());
        holder.descriptionView.setText(optionItem.getDescription());
        // Set on every call, so a recycled view opens the dialog of this row's item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices();
            }
        });
        return view;
    }

    private void showChoices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(inflater.getContext());
        // The labels and getItems must list options in the same order, because the tapped index
        // picks from getItems; getItemIndexInTheList sets the pre-checked entry.
        builder.setTitle(optionItem.getTitle()).setSingleChoiceItems(
                optionItem.getItemsInStringFormat(), optionItem.getItemIndexInTheList(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NewMenuItemFragment.OptionItem item = optionItem.getItems().get(which);
                        optionItem.setSelectedItem(item);
                        // An option named Large with an extra charge of 1.5 becomes Large - $1.50.
                        optionItem.setDescription(String.format("%s - $%.2f", item.getOptName(), item.getExtraCharge()));
                        // A single tap both picks and closes; the dialog has no OK button.
                        dialog.dismiss();
                        if (mListener != null) {
                            // The row's TextView is not touched here; the new description appears
                            // when getView next binds this item.
                            mListener.onRequiredRowClick(item);
                        }
                    }
                }).show();
    }

    @Override
    public int getViewType() {
        // Ordinal of the row type, so it shifts if OptionRowType constants are reordered.
        return OptionRowType.REQUIRE_ROW.ordinal();
    }

    private static class ViewHolder {
        private final TextView titleView;
        private final TextView descriptionView;

        private ViewHolder(TextView titleView, TextView descriptionView) {
            this.titleView = titleView;
            this.descriptionView = descriptionView;
        }
    }

    public interface OnRequiredRowListener {
        void onRequiredRowClick(NewMenuItemFragment.OptionItem item);
    }

}
