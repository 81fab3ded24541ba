/*
 * Holds one optional add-on row. The title is fixed at construction, the checked flag is toggled
 * by the row, and the menu option it stands for is attached afterwards. Its row type is always
 * ADDITIONAL_ROW.
 */
package com.caldetro.krungsiam.adapter;

import com.caldetro.krungsiam.fragment.NewMenuItemFragment;

/**
 * Optional choice shown by an AdditionalRow: the option it stands for and whether it is checked.
 */
public class AdditionalOptionItem implements BeOptionItem {

    private String title;
    /**
     * Starts false, so a new option shows unchecked.
     */
    private boolean selected;
    /**
     * Null until setOptionItem runs; the constructor sets only the title.
     */
    private NewMenuItemFragment.OptionItem optionItem;

    public AdditionalOptionItem(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public NewMenuItemFragment.OptionItem getOptionItem() {
        return optionItem;
    }

    public void setOptionItem(NewMenuItemFragment.OptionItem optionItem) {
        this.optionItem = optionItem;
    }

    @Override
    public OptionRowType getOptionRowType() {
        return OptionRowType.ADDITIONAL_ROW;
    }
}
