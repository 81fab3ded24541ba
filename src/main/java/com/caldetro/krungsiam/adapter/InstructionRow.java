/*
 * Builds the list view for one InstructionOptionItem and lets the user edit its text. getView
 * inflates or reuses a row tagged with a ViewHolder, shows the title and current instruction, and
 * rebinds the click handler. A click opens an AlertDialog holding an EditText. On OK the text is
 * written into the item first and then passed to the listener; Cancel changes nothing. The view
 * type is the INSTRUCTION_ROW ordinal, which lets an adapter hand back only views of this layout.
 */
package com.caldetro.krungsiam.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.fragment.NewMenuItemFragment;

/**
 * Special instructions row; a click opens a text dialog, and OK keeps the text in the item and
 * forwards it to the listener.
 */
public class InstructionRow implements OptionRow {

    /**
     * Optional; while null, edits are only stored in the item.
     */
    private OnInstructionRowListener mListener;

    private final LayoutInflater inflater;
    private final InstructionOptionItem optionItem;

    public void setOnInstructionRowClickListener(OnInstructionRowListener eventListener) {
        mListener = eventListener;
    }

    public InstructionRow(LayoutInflater inflater, BeOptionItem optionItem) {
        // Throws ClassCastException unless the item is an InstructionOptionItem.
        this.optionItem = (InstructionOptionItem) optionItem;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView) {
        final View view;
        final ViewHolder holder;
        // A null convertView means no view to reuse. The ViewHolder kept as the tag spares the
        // findViewById lookups when the view is reused.
        if (convertView == null) {
            // With no parent given, the layout params of the row's XML root are not applied.
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.option_instruction_row, null);
            TextView titleView = (TextView) viewGroup.findViewById(R.id.option_instruction_title);
            TextView instructionView = (TextView) viewGroup.findViewById(R.id.option_instruction_text);
            holder = new ViewHolder(titleView, instructionView);
            viewGroup.setTag(holder);
            view = viewGroup;
        } else {
            view = convertView;
            // A reused view is taken to carry this layout's ViewHolder, which holds while the
            // adapter groups views by getViewType.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleView.setText(optionItem.getTitle());
        holder.instructionView.setText(optionItem.getInstruction());
        // Bound on every call, so a reused view opens this item's dialog rather than the one it
        // showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInstructionDialog();
            }
        });
        return view;
    }

    private void showInstructionDialog() {
        final EditText input = new EditText(inflater.getContext());
        // The placeholder text is offered as a hint, not as text to keep.
        if (optionItem.getInstruction() == NewMenuItemFragment.DEFAULT_INSTRUCTION) {
            input.setHint(optionItem.getInstruction());
        } else {
            input.setText(optionItem.getInstruction());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(inflater.getContext());
        builder.setTitle(optionItem.getTitle()).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An emptied field stores an empty string, not the placeholder.
                        String instruction = input.getText().toString();
                        // The item changes before the listener runs, so a listener that reads the
                        // item sees the new text.
                        optionItem.setInstruction(instruction);
                        if (mListener != null) {
                            mListener.onInstructionRowClick(instruction);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public int getViewType() {
        // Ordinal of the row type, so adding or reordering OptionRowType constants changes this
        // number.
        return OptionRowType.INSTRUCTION_ROW.ordinal();
    }

    private static class ViewHolder {
        private final TextView titleView;
        private final TextView instructionView;

        private ViewHolder(TextView titleView, TextView instructionView) {
            this.titleView = titleView;
            this.instructionView = instructionView;
        }
    }

    public interface OnInstructionRowListener {
        void onInstructionRowClick(String instruction);
    }

}
