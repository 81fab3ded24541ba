/*
 * Row kinds; their ordinals serve as adapter view type numbers, so order matters.
 */
package com.caldetro.krungsiam.adapter;

public enum OptionRowType {
    HEADER_ROW,
    REQUIRE_ROW,
    ADDITIONAL_ROW,
    INSTRUCTION_ROW
}
