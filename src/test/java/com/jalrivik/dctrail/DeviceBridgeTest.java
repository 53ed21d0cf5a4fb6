/*
 * Drives a page's bridge calls that use the device location, start outside apps, or store and
 * clear the account. Each answer is read from the last JavaScript URL the page loaded or from the
 * last intent that was started. ShadowCityGeocoder replaces Geocoder, so every reverse lookup
 * returns whatever locateIn stored; locateIn also places the device through TestSupport.locate.
 * The first test goes through a launched MainActivity's help tab, while the others build a bare
 * page with basePage.
 */
package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.utils.DataStorage;
import com.jalrivik.dctrail.view.component.MenuBar;
import com.jalrivik.dctrail.view.page.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The bridge's location calls, and its calls to outside apps and the account store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBridgeTest.ShadowCityGeocoder.class)
public class DeviceBridgeTest {
    private static final String PAGE = "file:///android_asset/page/html/station.html";

    /** The device's geocoder answer for any point (isInWashington makes its own Geocoder). */
    @Implements(Geocoder.class)
    public static class ShadowCityGeocoder {
        /**
         * Static so that every Geocoder the app creates sees it; it keeps its value across tests
         * in this class until locateIn sets it again.
         */
        static List<Address> answer;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // The point and the result limit are ignored, so the city depends only on the last
            // locateIn call.
            return answer;
        }
    }

    @Test
    public void locationCallsAnswerFromTheDeviceLocation() throws Exception {
        server();
        // Location permission is granted before launch so that the bridge can read the device
        // position.
        allowLocation();
        locateIn(38.8895, -77.0353, "Washington");

        MainActivity main = launchMain();
        ((MenuBar) main.findViewById(R.id.menuBar)).clickHelpItem();
        Page page = (Page) ((ViewGroup) main.findViewById(R.id.viewContent)).getChildAt(0);

        // getLatLng answers on the main looper, so the looper is idled before the page is read;
        // the coordinates come back as strings inside JSON.
        sdk(page).getLatLng("onLatLng");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onLatLng('{\"lat\":\"38.8895\",\"lng\":\"-77.0353\"}');", last(page));
        call(page, "checkLocationService", "{'callBack':'onService'}");
        // checkLocationService passes the coordinates as two plain number arguments, not as JSON.
        assertEquals("javascript:onService(38.8895,-77.0353);", last(page));
        call(page, "isInWashington", "{'callBack':'onCity'}");
        // Inside Washington isInWashington answers 1; the Arlington case below answers 0.
        assertEquals("javascript:onCity(1);", last(page));
        call(page, "getStationMapShot", "{'id':'3','lat':'38.8881','lon':'-77.0199','callBack':'onShot'}");
        // The static map URL is centred on the station and puts a marker labelled with its id
        // there, where %7C is the URL-encoded '|'. It ends with the app's google_maps_key string.
        assertTrue(last(page), last(page).matches("javascript:onShot\\('https://maps.googleapis.com/maps/api/staticmap\\?center=38.8881,-77.0199&"
                + ".*label:3%7C38.8881,-77.0199&key=" + main.getString(R.string.google_maps_key) + "'\\);"));

        // With the Google Maps package installed, getDirections starts navigation to the address
        // inside that app.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(main.getPackageManager()).installPackage(maps);
        call(page, "getDirections", "{'lat':38.8881,'lon':-77.0199,'address':'Air and Space Museum'}");
        assertEquals("google.navigation:q=Air and Space Museum#Intent;package=com.google.android.apps.maps;end", started());
    }

    @Test
    public void locationCallsWithoutLocationOrOutsideWashington() {
        Page page = basePage(new Intent().putExtra("url", PAGE));
        call(page, "checkLocationService", "{'callBack':'onService'}");
        // Without location permission checkLocationService answers 0,0.
        assertEquals("javascript:onService(0,0);", last(page));
        // locationError shows a different alert title depending on the permission: unavailable
        // without it, not found with it.
        call(page, "locationError", "{}");
        assertEquals("Location is unavailable", text(ShadowDialog.getLatestDialog(), R.id.alert_title));

        allowLocation();
        call(page, "locationError", "{}");
        assertEquals("Location not found", text(ShadowDialog.getLatestDialog(), R.id.alert_title));

        locateIn(38.88, -77.1, "Arlington");
        call(page, "isInWashington", "{'callBack':'onCity'}");
        assertEquals("javascript:onCity(0);", last(page));

        // direction starts a geo: URI that carries only the coordinates and not the address.
        call(page, "direction", "{'lat':38.8881,'lon':-77.0199,'address':'Air and Space Museum'}");
        assertEquals("geo:38.8881,-77.0199", started());
    }

    @Test
    public void outsideAppsAndAccount() {
        Page page = basePage(new Intent().putExtra("url", PAGE));
        Activity activity = (Activity) page.getContext();
        call(page, "mailTo", "{'email':'info@bustour.example','title':'Tickets','text':'Hello'}");
        // The mail intent uses SENDTO with the title as subject and the text as body extras.
        assertEquals("mailto:info@bustour.example#Intent;action=android.intent.action.SENDTO;S.android.intent.extra.SUBJECT=Tickets;S.android.intent.extra.TEXT=Hello;end", started());
        call(page, "openURI", "{'url':'https://www.bustour.example/tickets'}");
        // A web URL is started as given, while the tel: URI below becomes a DIAL intent.
        assertEquals("https://www.bustour.example/tickets", started());
        call(page, "openURI", "{'url':'tel:2025550100'}");
        assertEquals("tel:2025550100#Intent;action=android.intent.action.DIAL;end", started());
        // The bridge's call method also dials rather than placing the call.
        sdk(page).call("2025550199");
        assertEquals("tel:2025550199#Intent;action=android.intent.action.DIAL;end", started());

        loadedUrls(page).clear();
        // checkMovieWifi reloads the page itself, so the only URL loaded afterwards is the page's
        // own.
        call(page, "checkMovieWifi", "{}");
        assertEquals(Collections.singletonList(PAGE), loadedUrls(page));

        call(page, "saveUserInfo", "{'accessToken':'tok-4711','username':'ann','autoLoginCode':'auto-9','loginId':'17','isLogin':1}");
        // saveUserInfo stores each field under its own key, and stored reads them back in order:
        // four strings, then the isLogin int.
        assertEquals("tok-4711 ann auto-9 17 1", stored(activity));
        call(page, "logout", "{}");
        // After logout each of the four strings reads back empty and isLogin reads 0.
        assertEquals("    0", stored(activity));

        call(page, "log", "{'msg':'page ready'}");
        String logged = "";
        // Every message logged under the tag is joined with newlines so that the order and the
        // content can both be checked.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dctrails-info")) logged += item.msg + "\n";
        assertTrue(logged.endsWith("\npage ready\n"));
        // saveUserInfo ran earlier in this test, so this checks that its token never reached this
        // log tag.
        assertFalse("tokens stay out of the log", logged.contains("tok-4711"));

        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The bridge shows and then hides the keyboard through the activity's InputMethodManager.
        sdk(page).showSoftInput();
        assertTrue(shadowOf(input).isSoftInputVisible());
        sdk(page).hideSoftInput();
        assertFalse(shadowOf(input).isSoftInputVisible());
    }

    private static String stored(Activity activity) {
        DataStorage store = DataStorage.getInstance();
        StringBuilder values = new StringBuilder();
        // The values are joined with single spaces, so an empty value still keeps its place.
        for (String key : new String[] {"accessToken", "username", "autoLoginCode", "loginId"}) values.append(store.getString(activity, key)).append(' ');
        return values.append(store.getInt(activity, "isLogin")).toString();
    }

    /** Puts the device at (lat, lng), in the city. */
    private static void locateIn(double lat, double lng, String city) {
        locate(lat, lng);
        Address address = new Address(Locale.US);
        address.setLocality(city);
        ShadowCityGeocoder.answer = Collections.singletonList(address);
    }

    /** The last activity intent started, as Intent.toUri writes it. */
    private static String started() {
        Intent last = null;
        // The queue of started intents is drained and only the last one is kept; if nothing was
        // started, last stays null.
        for (Intent next; (next = nextStarted()) != null; ) last = next;
        return last.toUri(0);
    }
}
