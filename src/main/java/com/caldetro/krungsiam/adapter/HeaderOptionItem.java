/*
 * Immutable section header entry: a title set once, and a row type that is always HEADER_ROW.
 */
package com.caldetro.krungsiam.adapter;

/**
 * Section title shown by a HeaderRow.
 */
public class HeaderOptionItem implements BeOptionItem {

    private String title;

    public HeaderOptionItem(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public OptionRowType getOptionRowType() {
        return OptionRowType.HEADER_ROW;
    }
}
