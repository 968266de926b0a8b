package com.ixveza.visakapital;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The map tab (TabFragmentMap in TabsActivity): places, markers, location permission. */
public class MapTest extends AppTest {
    private TabsActivity tabs;

    /** Opens the tabs; returns the map stand-in's marker lines (child 0 of the MapView). */
    private ViewGroup markers() {
        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        return (ViewGroup) ((ViewGroup) tabs.getFragmentManager().findFragmentByTag("TabFragmentMap").getView()
                .findViewById(R.id.mapView)).getChildAt(0);
    }

    /** GetPlaces fills the places table, a marker per place; without permission the location is asked for. */
    @Test
    public void placesShowAsMarkers() {
        ViewGroup lines = markers();
        waitFor(() -> lines.getChildCount() == 4);
        assertTrue(texts(lines).startsWith("Head office: Amir Temur street 1, 9:00-18:00\nATM Chorsu: "));
        assertEquals(4, new DBHelper(context).getPlaces().size());
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, shadowOf(tabs)
                .getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    /** Rule: the places kept from an earlier visit show as markers when the server can't be reached. */
    @Test
    public void cachedPlacesShowWithoutServer() {
        ViewGroup lines = markers();
        waitFor(() -> lines.getChildCount() == 4);
        System.setProperty("visakapital.url", "http://127.0.0.1:1/");
        ViewGroup cached = markers();
        waitFor(() -> cached.getChildCount() == 4);
    }

    /** With both permissions and a last known location: no request, my-location/camera path runs, markers show. */
    @Test
    public void locationGrantedKeepsMarkers() {
        shadowOf((Application) context).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager lm = context.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.3);
        here.setLongitude(69.2);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        ViewGroup lines = markers();
        waitFor(() -> lines.getChildCount() == 4);
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }
}
