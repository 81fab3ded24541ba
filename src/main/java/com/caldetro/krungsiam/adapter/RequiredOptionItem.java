/*
 * Holds a required option group: its title, description, the list of choices and the one chosen,
 * and reports REQUIRE_ROW as its row type. The choices can be read as a name array and the
 * selection as an index into that same list, so both stay in step while items is unchanged.
 */
package com.caldetro.krungsiam.adapter;

import com.caldetro.krungsiam.fragment.NewMenuItemFragment;

import java.util.ArrayList;

public class RequiredOptionItem implements BeOptionItem {

    private String title;
    private String description;

    private ArrayList<NewMenuItemFragment.OptionItem> items;
    private NewMenuItemFragment.OptionItem selectedItem;

    public RequiredOptionItem(String title,
                              String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setItems(ArrayList<NewMenuItemFragment.OptionItem> items) {
        this.items = items;
    }

    public ArrayList<NewMenuItemFragment.OptionItem> getItems() {
        return items;
    }

    public void setSelectedItem(NewMenuItemFragment.OptionItem item) {
        selectedItem = item;
    }

    /**
     * Returns 0 when nothing is selected or items is null, and -1 when the selected item is not in
     * the list; e.g. items [A, B, C] with B selected gives 1.
     */
    public int getItemIndexInTheList() {
        int index = 0;
        if ((selectedItem != null) && (items != null)) {
            index = items.indexOf(selectedItem);
        }
        return index;
    }

    /**
     * Returns null, not an empty array, when items is null or empty; otherwise one name per item,
     * in list order.
     */
    public String[] getItemsInStringFormat() {
        String[] strs = null;
        if ((items != null) && (items.size() > 0)) {
            strs = new String[items.size()];
            for (int i = 0; i < strs.length; i++) {
                strs[i] = items.get(i).getOptName();
            }
        }
        return strs;
    }

    @Override
    public OptionRowType getOptionRowType() {
        return OptionRowType.REQUIRE_ROW;
    }
}
