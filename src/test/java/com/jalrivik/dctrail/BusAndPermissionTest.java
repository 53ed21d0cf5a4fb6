/*
 * Checks two things: that Bus objects survive being written into a Parcel inside a Bundle and read
 * back, and how BaseActivity.checkPermission behaves when a permission is granted, denied, or
 * needs a rationale. Host is a bare BaseActivity subclass whose checkLocation asks for fine
 * location with request code 2202 and a message. This lets the tests drive checkPermission on a
 * real activity and inspect its requests and dialogs through Robolectric shadows.
 */
package com.jalrivik.dctrail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;

import com.jalrivik.dctrail.activity.BaseActivity;
import com.jalrivik.dctrail.model.Bus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Bus travels as a Parcelable in a Bundle, and BaseActivity.checkPermission.
 */
@RunWith(RobolectricTestRunner.class)
public class BusAndPermissionTest {
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    public static class Host extends BaseActivity {
        boolean checkLocation() {
            // The request code and message given here reappear in the permission request and the
            // refusal alert that the tests check.
            return checkPermission(LOCATION, 2202, "Location is needed");
        }
    }

    @Test
    public void busSurvivesABundleParcel() {
        Bus bus = new Bus();
        bus.setId(7);
        bus.setCode("DC-07");
        bus.setLat(38.89);
        bus.setLng(-77.02);
        bus.setUpdateTime("2024-05-01 10:00:00");
        bus.setNextStationNumber(4);
        bus.setStatus(1);
        bus.setScheduleDeptTime(600);
        bus.setEta(95);
        Bundle out = new Bundle();
        // The second, empty Bus checks that a Bus with unset fields also goes through the parcel;
        // its code comes back null.
        out.putParcelableArrayList("list", new ArrayList<>(List.of(bus, new Bus())));

        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        // The position must be rewound to 0 before reading, or readBundle would start after the
        // written data.
        parcel.setDataPosition(0);
        // Passing Bus's class loader lets the Bundle rebuild Bus objects when the list is read.
        Bundle in = parcel.readBundle(Bus.class.getClassLoader());
        parcel.recycle();
        List<Bus> list = in.getParcelableArrayList("list");

        Bus back = list.get(0);
        assertEquals(7, back.getId());
        assertEquals("DC-07", back.getCode());
        assertEquals(38.89, back.getLat(), 0);
        assertEquals(-77.02, back.getLng(), 0);
        assertEquals("2024-05-01 10:00:00", back.getUpdateTime());
        assertEquals(4, back.getNextStationNumber());
        // nextStationName was never set and comes back null, so a null string field survives the
        // round trip.
        assertNull(back.getNextStationName());
        assertEquals(1, back.getStatus());
        assertEquals(600, back.getScheduleDeptTime());
        assertEquals(95, back.getEta());
        assertNull(list.get(1).getCode());
    }

    @Test
    public void grantedPermissionIsTrue() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(host).grantPermissions(LOCATION);
        assertTrue(host.checkLocation());
        // A granted permission returns true and makes no request at all.
        assertNull(shadowOf(host).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionIsRequestedAndARefusalExplained() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(host).denyPermissions(LOCATION);
        assertFalse(host.checkLocation());
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(2202, request.requestCode);
        assertArrayEquals(new String[] {LOCATION}, request.requestedPermissions);

        // Sending back a denial for the same request code makes the activity show an alert
        // carrying the message that was passed to checkPermission.
        host.onRequestPermissionsResult(2202, new String[] {LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Location is needed", TestSupport.text(alert, R.id.alert_message));
        // Pressing OK on that alert opens the app's details page in system settings and finishes
        // the activity.
        alert.findViewById(R.id.alert_ok_btn).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, TestSupport.nextStarted().getAction());
        assertTrue(host.isFinishing());
    }

    @Test
    public void permissionWithRationaleShowsTheAlertWithoutRequest() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(host).denyPermissions(LOCATION);
        // When the system says a rationale should be shown, checkPermission shows the alert
        // straight away and makes no request.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        assertFalse(host.checkLocation());
        assertNull(shadowOf(host).getLastRequestedPermission());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
