/*
 * Fills three edit fields in onCreateView from the fragment arguments, when there are any, and
 * offers back and save in the options menu. Save does not write a contact itself. It builds a
 * contacts insert intent from the current text and starts it, so the user finishes in the contacts
 * app. QRScannerFragment uses the three KEY constants as argument names when it opens this screen.
 */
package com.caldetro.krungsiam.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;

/**
 * Name, phone and email of one contact: filled from a scanned contact code (QRScannerFragment
 * passes them as arguments), empty when opened from "Contact access". Save hands them to the
 * phone's contacts app.
 */
public class ContactDetailFragment extends BaseFragment {

	public static final String KEY_NAME = "com.caldetro.krungsiam.contactname";
	public static final String KEY_PHONE = "com.caldetro.krungsiam.contactphone";
	public static final String KEY_EMAIL = "com.caldetro.krungsiam.contactemail";

	private EditText edtName;
	private EditText edtPhone;
	private EditText edtEmail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this call, onCreateOptionsMenu is never called and the save and back items do
		// not appear.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.contact_detail, container, false);

		edtName = (EditText) view.findViewById(R.id.contact_name);
		edtPhone = (EditText) view.findViewById(R.id.contact_phone);
		edtEmail = (EditText) view.findViewById(R.id.contact_email);

		Bundle args = getArguments();
		if (args != null) {
			// A missing key gives null, which an EditText shows as empty text.
			edtName.setText(args.getString(KEY_NAME));
			edtPhone.setText(args.getString(KEY_PHONE));
			edtEmail.setText(args.getString(KEY_EMAIL));
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle("Contact");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_detail, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back_to_more:
			mActivity.popFragments();
			break;
		case R.id.menu_save:
			save();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void save() {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		// Using RawContacts.CONTENT_TYPE as the type makes the intent create a new contact rather
		// than edit an existing one.
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, edtName.getText().toString());
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, edtPhone.getText().toString());
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, edtEmail.getText().toString());
		startActivity(intent);
	}
}
