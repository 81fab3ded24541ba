/*
 * The bound is set after construction through setMinLength. Until that call minLength is 0 and
 * every text passes, an empty one included.
 */
package com.caldetro.krungsiam.validator;

import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

/**
 * FormEditText check that the text has at least the set number of characters.
 */
public class LimitMinLengthValidator extends Validator {
	private int minLength;

	public LimitMinLengthValidator(String message) {
		super(message);
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	@Override
	public boolean isValid(EditText et) {
		// Counts every character as typed, spaces included; for example, "ab " has length 3.
		return et.getText().length() >= minLength;
	}
}
