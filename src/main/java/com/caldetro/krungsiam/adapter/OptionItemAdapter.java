/*
 * Adapts a list of BeOptionItem to a ListView by wrapping each item in a row object chosen by its
 * OptionRowType, all built once in the constructor. The adapter registers itself as the listener
 * of instruction, additional and required rows and relays each event to the matching outer
 * listener when one is set, so a screen only needs to listen to the adapter. View types are the
 * enum ordinals. Header rows are also kept in a second list so each can be given its index among
 * headers, which drives their alternating colors.
 */
package com.caldetro.krungsiam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caldetro.krungsiam.fragment.NewMenuItemFragment;

import java.util.ArrayList;
import java.util.List;

public class OptionItemAdapter extends BaseAdapter
        implements InstructionRow.OnInstructionRowListener,
        AdditionalRow.OnAdditionalRowListener,
        RequiredRow.OnRequiredRowListener {

    private OnInstructionRowOfAdapterListener instructionListener;
    private OnAdditionalRowOfAdapterListener additionalListener;
    private OnRequiredRowOfAdapterListener requiredListener;

    public interface OnInstructionRowOfAdapterListener {
        void onInstructionRowOfAdapterClick(String instruction);
    }

    public interface OnAdditionalRowOfAdapterListener {
        void onCheckdChanged(
                NewMenuItemFragment.OptionItem additionalItem, boolean isSelected);
    }

    public interface OnRequiredRowOfAdapterListener {
        void onRequiredRowClick(NewMenuItemFragment.OptionItem item);
    }

    public void setOnInstructionRowOfAdapterClickListener(OnInstructionRowOfAdapterListener eventListener) {
        instructionListener = eventListener;
    }

    @Override
    public void onInstructionRowClick(String instruction) {
        // With no outer listener set, the event is dropped.
        if (instructionListener != null) {
            instructionListener.onInstructionRowOfAdapterClick(instruction);
        }
    }

    public void setOnAdditionalRowListener(OnAdditionalRowOfAdapterListener eventListener) {
        additionalListener = eventListener;
    }

    @Override
    public void onCheckdChanged(
            NewMenuItemFragment.OptionItem additionalItem, boolean isSelected) {
        if (additionalListener != null) {
            additionalListener.onCheckdChanged(additionalItem, isSelected);
        }
    }

    public void setOnRequiredRowClickListener(OnRequiredRowOfAdapterListener eventListener) {
        requiredListener = eventListener;
    }

    @Override
    public void onRequiredRowClick(NewMenuItemFragment.OptionItem selectedItem) {
        if (requiredListener != null) {
            requiredListener.onRequiredRowClick(selectedItem);
        }
    }

    /**
     * Row objects in the same order as the input items; list positions index into it.
     */
    final List<OptionRow> rows = new ArrayList<OptionRow>();
    /**
     * Header rows only, in display order; getView uses their index here.
     */
    final List<OptionRow> headerRows = new ArrayList<OptionRow>();

    public OptionItemAdapter(List<BeOptionItem> beOptionItems, Context context) {
        // Each item gets its own row object holding its own inflater; the input list is only read
        // here, so later changes to it do not reach the adapter.
        for (BeOptionItem beOption : beOptionItems) {
            switch (beOption.getOptionRowType()) {
                case INSTRUCTION_ROW:
                    InstructionRow instructionRow =
                            new InstructionRow(LayoutInflater.from(context), beOption);
                    instructionRow.setOnInstructionRowClickListener(this);
                    rows.add(instructionRow);
                    break;
                case ADDITIONAL_ROW:
                    AdditionalRow additionalRow =
                            new AdditionalRow(LayoutInflater.from(context), beOption);
                    additionalRow.setOnAdditionalRowListener(this);
                    rows.add(additionalRow);
                    break;
                case HEADER_ROW:
                    HeaderRow headerRow =
                            new HeaderRow(LayoutInflater.from(context), beOption);
                    rows.add(headerRow);
                    headerRows.add(headerRow);
                    break;
                case REQUIRE_ROW:
                    RequiredRow requiredRow =
                            new RequiredRow(LayoutInflater.from(context), beOption);
                    requiredRow.setOnRequiredRowClickListener(this);
                    rows.add(requiredRow);
                    break;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum value, which is 4; getItemViewType returns ordinals 0 to 3,
        // always below this count as ListView requires.
        return OptionRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getViewType();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as an Integer, not the row or its item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Exact class comparison, so only HeaderRow itself takes this branch.
        if (rows.get(position).getClass() == HeaderRow.class) {
            // Header rows get their index among header rows only
            int pos = headerRows.indexOf(rows.get(position));
            // e.g. rows [header, required, header]: the second header is at position 2 but gets 1,
            // so it uses the second color pair. indexOf finds the row by equals, which HeaderRow
            // does not override, so by identity.
            view = rows.get(position).getView(pos, convertView);
        } else {
            // All other row kinds get their absolute list position.
            view = rows.get(position).getView(position, convertView);
        }
        return view;
    }

}
