/*
 * Pairs a fixed title with editable instruction text. InstructionRow replaces the text when the
 * user confirms its dialog. The row type is always INSTRUCTION_ROW.
 */
package com.caldetro.krungsiam.adapter;

/**
 * Special instructions shown by an InstructionRow.
 */
public class InstructionOptionItem implements BeOptionItem {

    private String title;
    /**
     * Starts as the constructor's value, which may be NewMenuItemFragment.DEFAULT_INSTRUCTION.
     */
    private String instruction;

    public InstructionOptionItem(String title, String instruction) {
        this.title = title;
        this.instruction = instruction;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    @Override
    public OptionRowType getOptionRowType() {
        return OptionRowType.INSTRUCTION_ROW;
    }
}
