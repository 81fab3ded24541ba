/*
 * Uses a ZXing camera view as this fragment's whole layout and handles each decoded code. The
 * camera runs only between onResume and onPause, and the result handler is set again on every
 * resume. handleResult parses the raw result. A contact becomes three argument strings for a
 * ContactDetailFragment pushed on the "More" stack; anything else is shown in a dialog whose OK
 * button restarts the preview.
 */
package com.caldetro.krungsiam.qrcode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera preview filling the screen. A contact code (MECARD or vCard) opens ContactDetailFragment
 * filled from it; any other code's text is shown and scanning goes on.
 */
public class QRScannerFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

	private ZXingScannerView mScannerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		mScannerView = new ZXingScannerView(getActivity());
		return mScannerView;
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle("QR Scanner");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler is set before the camera starts, so the first decoded code already has a
		// handler to receive it.
		mScannerView.setResultHandler(this);
		mScannerView.startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the camera every time the fragment leaves the foreground, so the camera does not
		// stay open in the background.
		mScannerView.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		// ResultParser picks the type from the code's text; MECARD and vCard codes both come back
		// as AddressBookParsedResult.
		ParsedResult parsed = ResultParser.parseResult(rawResult);
		if (parsed instanceof AddressBookParsedResult) {
			AddressBookParsedResult contact = (AddressBookParsedResult) parsed;
			Bundle args = new Bundle();
			// Only the first name, number and email are kept, and a contact that has none of one
			// gives an empty string through first().
			args.putString(ContactDetailFragment.KEY_NAME, first(contact.getNames()));
			args.putString(ContactDetailFragment.KEY_PHONE, first(contact.getPhoneNumbers()));
			args.putString(ContactDetailFragment.KEY_EMAIL, first(contact.getEmails()));
			ContactDetailFragment fragment = new ContactDetailFragment();
			fragment.setArguments(args);
			mActivity.pushFragments("More", fragment, true, true);
		} else {
			// Scanning resumes once the text is dismissed, so the same code opens no second box.
			new AlertDialog.Builder(getActivity()).setTitle("QR Code").setMessage(rawResult.getText())
					.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mScannerView.resumeCameraPreview(QRScannerFragment.this);
						}
					}).show();
		}
	}

	private static String first(String[] values) {
		// A null or empty array gives an empty string, so these argument keys never hold null.
		return (values != null && values.length > 0) ? values[0] : "";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.more, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back_to_more:
			mActivity.popFragments();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
