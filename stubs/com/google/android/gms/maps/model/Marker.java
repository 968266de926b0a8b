// Stands in for Google Maps' com.google.android.gms.maps.model.Marker: what addMarker returns; the app
// does nothing with it.
package com.google.android.gms.maps.model;

public final class Marker {
}
