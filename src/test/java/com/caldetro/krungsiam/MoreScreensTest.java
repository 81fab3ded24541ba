/*
 * Drives the More tab's three screens under Robolectric, with StandInServer running for each test:
 * the map activity started from it, the QR scanner fed hand-built camera frames, and the contact
 * form whose Save hands an insert intent to the contacts app. Each test opens tab 4 through
 * AppTestSupport and then works on the screen shown there. frame builds the preview bytes the
 * scanner decodes, and assertAt compares map positions.
 */
package com.caldetro.krungsiam;

import static com.caldetro.krungsiam.AppTestSupport.gpsFix;
import static com.caldetro.krungsiam.AppTestSupport.openTab;
import static com.caldetro.krungsiam.AppTestSupport.shown;
import static com.caldetro.krungsiam.AppTestSupport.text;
import static com.caldetro.krungsiam.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldetro.krungsiam.base.AppMainTabActivity;
import com.caldetro.krungsiam.fragment.MoreFragment;
import com.caldetro.krungsiam.qrcode.ContactDetailFragment;
import com.caldetro.krungsiam.qrcode.QRScannerFragment;
import com.caldetro.krungsiam.standin.StandInServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/** Map, QR scanner and contact, each opened from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

	@Before
	public void startServer() throws Exception {
		// Reset before the server starts, so no test sees data left by an earlier one.
		AppTestSupport.resetDataSources();
		StandInServer.start();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	/** On a fresh install, before any Menu visit, the map shows the restaurant; Home starts the location updates. */
	@Test
	public void mapShowsRestaurantAndUser() {
		AppMainTabActivity tabs = openTab(4);
		// The fix lands after the More tab is open, and idling the main looper delivers it before
		// the map is opened.
		gpsFix(40.7505, -73.9830);
		ShadowLooper.idleMainLooper();

		tabs.findViewById(R.id.btn_map).performClick();
		// The click only records the start; the recorded intent is used to build NewMyMapActivity,
		// so whatever the intent carries reaches the map.
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		NewMyMapActivity map = Robolectric.buildActivity(NewMyMapActivity.class, intent).setup().get();
		// The map fragment sits in android.R.id.content; its GoogleMap gives the markers and
		// camera read below.
		GoogleMap google = ((SupportMapFragment) map.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getMap();
		// Markers come in order: the restaurant at 40.7484,-73.9857 first, then the user at the
		// GPS fix. The camera centres on the restaurant, not the user.
		assertEquals(2, google.getMarkers().size());
		assertAt(40.7484, -73.9857, google.getMarkers().get(0).getPosition());
		assertAt(40.7505, -73.9830, google.getMarkers().get(1).getPosition());
		assertAt(40.7484, -73.9857, google.getCameraPosition().target);
	}

	/** No code changes nothing, a text code is shown, a MECARD opens the contact filled in. */
	@Test
	public void qrScannerReadsCodes() throws Exception {
		// Registering a back-facing camera at id 0 gives Camera.open() and the scanner a camera to
		// open.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		AppMainTabActivity tabs = openTab(4);
		tabs.findViewById(R.id.btn_qrscanner).performClick();
		QRScannerFragment scan = (QRScannerFragment) shown(tabs);
		ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) scan.getView()).getChildAt(0);
		// The scanner adds its preview child once the camera is ready, so a child count above zero
		// means frames can be fed.
		waitFor("the camera", () -> scanner.getChildCount() > 0);
		// Robolectric's surface never starts the preview; this sets its size as a device would.
		scanner.resumeCameraPreview(scan);
		// Opens the back-facing camera registered above; frame reads its preview size.
		Camera camera = Camera.open();

		// A blank frame decodes to nothing, so the scanner stays shown and no dialog appears.
		scanner.onPreviewFrame(frame(null, camera), camera);
		assertSame(scan, shown(tabs));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A plain text code appears as an alert message; its positive button closes it, and idling
		// lets that click's work finish before the next frame.
		scanner.onPreviewFrame(frame("Table 7", camera), camera);
		waitFor("the text", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Table 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// A MECARD switches to ContactDetailFragment: N:Doe,John is shown as "John Doe", and TEL
		// and EMAIL fill their own fields.
		scanner.onPreviewFrame(frame("MECARD:N:Doe,John;TEL:5555550100;EMAIL:john@example.com;;", camera), camera);
		waitFor("the contact", () -> shown(tabs) instanceof ContactDetailFragment);
		View contact = shown(tabs).getView();
		assertEquals("John Doe", text(contact, R.id.contact_name));
		assertEquals("5555550100", text(contact, R.id.contact_phone));
		assertEquals("john@example.com", text(contact, R.id.contact_email));
	}

	/** Typed contact is handed to the contacts app; back returns to More. */
	@Test
	public void contactSavesToContactsApp() {
		AppMainTabActivity tabs = openTab(4);
		tabs.findViewById(R.id.btn_contactaccess).performClick();
		Fragment contact = shown(tabs);
		// A fresh contact screen starts with an empty name.
		assertEquals("", text(contact.getView(), R.id.contact_name));
		((TextView) contact.getView().findViewById(R.id.contact_name)).setText("Jane Roe");
		((TextView) contact.getView().findViewById(R.id.contact_phone)).setText("555-555-0100");
		((TextView) contact.getView().findViewById(R.id.contact_email)).setText("jane@example.com");

		// Save starts an Insert.ACTION intent carrying the typed name, phone and email as extras,
		// read back from the recorded intent.
		shadowOf(tabs).clickMenuItem(R.id.menu_save);
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Insert.ACTION, intent.getAction());
		assertEquals("Jane Roe", intent.getStringExtra(Insert.NAME));
		assertEquals("555-555-0100", intent.getStringExtra(Insert.PHONE));
		assertEquals("jane@example.com", intent.getStringExtra(Insert.EMAIL));

		// menu_back_to_more puts MoreFragment back on the same tab.
		shadowOf(tabs).clickMenuItem(R.id.menu_back_to_more);
		assertTrue(shown(tabs) instanceof MoreFragment);
	}

	private static void assertAt(double latitude, double longitude, LatLng at) {
		// A tolerance of 1e-6 degrees, about a tenth of a metre, absorbs floating-point rounding.
		assertEquals(latitude, at.latitude, 1e-6);
		assertEquals(longitude, at.longitude, 1e-6);
	}

	/** A white NV21 preview frame of the camera's preview size with the text's QR code in its centre. */
	private static byte[] frame(String text, Camera camera) throws Exception {
		// NV21 holds a w×h luminance plane followed by w×h/2 bytes of interleaved chroma, hence
		// the 3/2: a 640×480 preview gives 460800 bytes. Every byte starts at 255, so the
		// luminance is white.
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width;
		// The code is a square half the shorter side: 240 for 640×480, placed at left (640−240)/2
		// = 200 and top (480−240)/2 = 120.
		int n = Math.min(w, size.height) / 2;
		byte[] frame = new byte[w * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// With null text the frame stays all white, with no code in it.
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, n, n);
			int left = (w - n) / 2;
			int top = (size.height - n) / 2;
			for (int y = 0; y < n; y++) {
				for (int x = 0; x < n; x++) {
					if (code.get(x, y)) {
						// Only dark modules are written, as 0, into the luminance plane at row
						// times w plus column. The chroma bytes after w×h are never touched.
						frame[(top + y) * w + left + x] = 0;
					}
				}
			}
		}
		return frame;
	}
}
