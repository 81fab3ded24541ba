package com.caldetro.krungsiam.adapter;

/**
 * Data for one option row; getOptionRowType decides which OptionRow class the adapter builds.
 */
public interface BeOptionItem {
    public String getTitle();
    public OptionRowType getOptionRowType();
}
