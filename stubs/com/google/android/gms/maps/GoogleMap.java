// Stands in for Google Maps' com.google.android.gms.maps.GoogleMap: no map is drawn; each marker shows
// as a line of text on the MapView; my location and the camera change nothing.
package com.google.android.gms.maps;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final LinearLayout markerLines;

    GoogleMap(LinearLayout markerLines) {
        this.markerLines = markerLines;
    }

    /** Shows "title: snippet" (or just the title) as a new line on the MapView. */
    public Marker addMarker(MarkerOptions options) {
        TextView line = new TextView(markerLines.getContext());
        String snippet = options.getSnippet();
        line.setText(snippet == null || snippet.isEmpty() ? options.getTitle() : options.getTitle() + ": " + snippet);
        markerLines.addView(line);
        return new Marker();
    }

    /** Removes every marker line. */
    public void clear() {
        markerLines.removeAllViews();
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
    }

    /** The callback, if any, hears onFinish at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (callback != null)
            callback.onFinish();
    }
}
