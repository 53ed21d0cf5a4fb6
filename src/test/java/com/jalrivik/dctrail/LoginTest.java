/*
 * Checks Login.checkLogin against the device accounts served by the stub server. Each check stores
 * the device token and a user token of "old", runs checkLogin, waits for the activity it starts
 * and then reads back what it stored. A guide with a good password reaches MainActivity with type
 * 2 and a new "ut-" token. Tourist and type 3 devices get the account login page with the user
 * token cleared. A bad password, an unknown device or a server error gets the full-screen phone
 * login page, with the device token cleared and the user token left as "old".
 */
package com.jalrivik.dctrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.utils.Constants;
import com.jalrivik.dctrail.utils.DataStorage;
import com.jalrivik.dctrail.utils.Login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Login.checkLogin checks the device, then logs its user in or opens a login page
 * (sample devices of stubs/data/accounts.json).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Intent checkLogin(String deviceToken) throws Exception {
        DataStorage.getInstance().putString(activity, "deviceToken", deviceToken);
        // Seeding "old" shows which outcomes replace the user token and which leave it alone.
        DataStorage.getInstance().putString(activity, "userToken", "old");
        Login.getInstance().checkLogin(activity, deviceToken);
        // checkLogin answers after a server call, so the started activity is awaited rather than
        // read at once.
        return TestSupport.awaitStartedActivity(activity);
    }

    private String stored(String key) {
        return DataStorage.getInstance().getString(activity, key);
    }

    @Test
    public void guideWithGoodPasswordIsLoggedIn() throws Exception {
        Intent next = checkLogin("device-guide-ok");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, DataStorage.getInstance().getInt(activity, "type"));
        String userToken = stored("userToken");
        assertTrue(userToken, userToken.startsWith("ut-"));
        // activeCheck with the stored token answers code 0, so the token is one the server accepts
        // for this device.
        assertTrue(Login.getInstance().activeCheck("device-guide-ok", userToken).contains("\"code\":0"));
    }

    @Test
    public void touristAndType3AccountsGetTheUserLoginPage() throws Exception {
        for (String device : new String[] {"device-tourist", "device-type3"}) {
            Intent next = checkLogin(device);
            assertEquals(ABaseActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(Constants.PAGE_ROOT + "/login-account.html", next.getStringExtra("url"));
            assertEquals(activity.getString(R.string.title_login), next.getStringExtra("title"));
            // The login page is started with CLEAR_TOP set.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertEquals("", stored("userToken"));
            assertEquals(device, stored("deviceToken"));
            // The stored type is 3 for the type 3 device and 1 for the tourist.
            assertEquals(device.endsWith("3") ? 3 : 1, DataStorage.getInstance().getInt(activity, "type"));
        }
    }

    @Test
    public void badPasswordAndUnknownDeviceGetTheDeviceLoginPage() throws Exception {
        // All three failures end the same way: the phone login page, the device token cleared and
        // the old user token kept.
        for (String device : new String[] {"device-guide-badpwd", "device-unknown", "device-guide-server-error"}) {
            Intent next = checkLogin(device);
            assertEquals(ABaseActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(Constants.PAGE_ROOT + "/login-phone.html", next.getStringExtra("url"));
            assertTrue(next.getBooleanExtra("fullScreen", false));
            assertEquals("", stored("deviceToken"));
            assertEquals("old", stored("userToken"));
        }
    }
}
