// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment (Maps needs
// Play services, not available here): instead of map tiles its view is one plain colour with a
// dot for each marker, placed around the camera target (256 * 2^zoom pixels per 360 degrees).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	/**
	 * Never null here, even before onCreateView; the real getMap returns null while the map view
	 * is not ready.
	 */
	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.view = new PlaceholderView(getActivity());
		return map.view;
	}

	private class PlaceholderView extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		PlaceholderView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.rgb(0xE5, 0xE3, 0xDF));
			CameraPosition camera = map.getCameraPosition();
			float density = getResources().getDisplayMetrics().density;
			double scale = 256 * Math.pow(2, camera.zoom) / 360 * density;
			paint.setColor(Color.RED);
			for (Marker marker : map.getMarkers()) {
				float x = (float) (getWidth() / 2 + (marker.getPosition().longitude - camera.target.longitude) * scale);
				float y = (float) (getHeight() / 2 - (marker.getPosition().latitude - camera.target.latitude) * scale);
				canvas.drawCircle(x, y, 8 * density, paint);
			}
		}
	}
}
