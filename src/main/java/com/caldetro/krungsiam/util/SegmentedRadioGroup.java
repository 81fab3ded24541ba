/*
 * A RadioGroup subclass that adds no behaviour. Its two constructors let it be created in code or
 * inflated from XML with attributes.
 */
package com.caldetro.krungsiam.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/** The ASAP / advance choice of the order layout. */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
