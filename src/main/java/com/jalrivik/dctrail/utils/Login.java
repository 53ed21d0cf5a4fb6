/*
 * Runs a startup login flow against three form-POST endpoints through HttpRequestor and picks the
 * next screen from the replies. checkLogin, on a background thread, validates the device token
 * with autoLogin. For account type 2 it logs in again with the returned credentials through
 * autoUserLogin and stores the user token; types 1 and 3 open the account login page, and failed
 * requests or parses open the device login page. Each jump method starts its activity and then
 * calls CacheActivity.finishActivity.
 */
package com.jalrivik.dctrail.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {
    private static Login login;
    public static Login getInstance() {
        if (login == null) {
            return new Login();
        }
        return login;
    }

    /**
     * 正常登录验证
     */
    public void checkLogin(final Context context, final String deviceToken){
        // The requests run off the calling thread because Android rejects network I/O on the main
        // thread; navigation is started from this thread with the supplied Context.
        new Thread(){
            @Override
            public void run() {
                // A null reply (any network or status failure) or an empty one skips the parsing
                // and falls through to the device login page.
                String response = Login.getInstance().autoLogin(deviceToken);
                if(!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A missing or non-integer "code" throws JSONException, which is caught
                        // below and leads to the device login page.
                        int code = obj.getInt("code");
                        if(code == 0) {
                            // "result" is read as a string and parsed again, which works whether
                            // the server sends a nested object or a JSON-encoded string.
                            JSONObject result = new JSONObject(obj.getString("result"));
                            int accountType = result.getInt("accountType");
                            // The account type is saved under "type" before branching, so it is
                            // kept even if the second login fails.
                            DataStorage.getInstance().putInt(context, "type", accountType);
                            // For type 2, userUid and userPwd from this reply feed a second
                            // request; only a code of 0 there stores userToken and opens the main
                            // screen.
                            if(accountType == 2) {
                                String userName = result.getString("userUid");
                                String userPwd = result.getString("userPwd");
                                response = Login.getInstance().autoUserLogin(deviceToken, userName, userPwd);
                                if (TextUtils.isEmpty(response)) {
                                    Login.this.jumpToDeviceLogin(context);
                                    return;
                                }
                                obj = new JSONObject(response);
                                int codeOne = obj.getInt("code");
                                if (codeOne == 0) {
                                    JSONObject resultOne = new JSONObject(obj.getString("result"));
                                    String userToken = resultOne.getString("userToken");
                                    DataStorage.getInstance().putString(context, "userToken", userToken);
                                    Login.this.jumpToMain(context);
                                } else {
                                    Login.this.jumpToDeviceLogin(context);
                                }
                            } else if (accountType == 1 || accountType == 3) {
                                Login.this.jumpToUserLogin(context);
                            }
                            // Stops here once code 0 has been handled, so a successful device
                            // check never falls through to the device login page.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached for an empty reply, a non-zero code or a JSON parse error.
                Login.this.jumpToDeviceLogin(context);
            }
        }.start();
    }

    /**
     * 设备自动验证接口
     */
    public String autoLogin(String deviceToken) {
        // Returns the raw response body, or null when the request throws, including for status 300
        // or above. Only a 10 s connect timeout is set, so reads use the default timeout.
        String response = null;
        Map<String, String> map = new HashMap<>();
        map.put("deviceToken", deviceToken);
        try{
            HttpRequestor requestor = new HttpRequestor();
            requestor.setConnectTimeout(10000);
            response = requestor.doPost("https://api.example/app_api/v1/user/auto_device_check", map);
        }catch (Exception e){
            e.printStackTrace();
        }
        return response;
    }

    /**
     * 用户自动登录接口
     */
    public String autoUserLogin(String deviceToken, String name, String pwd){
        // Sends the device token with name and pwd as form fields; same null-on-failure result as
        // autoLogin.
        String response = null;
        Map<String, String> map = new HashMap<>();
        map.put("deviceToken", deviceToken);
        map.put("name", name);
        map.put("pwd", pwd);
        try{
            HttpRequestor requestor = new HttpRequestor();
            requestor.setConnectTimeout(10000);
            response = requestor.doPost("https://api.example/app_api/v1/user/login_check", map);
        }catch (Exception e){
            e.printStackTrace();
        }
        return response;
    }

    /**
     * 用户身份验证接口
     */
    public String activeCheck(String deviceToken, String userToken){
        // Posts the device and user tokens together; on failure it likewise returns null rather
        // than throwing.
        String response = null;
        Map<String, String> map = new HashMap<>();
        map.put("deviceToken", deviceToken);
        map.put("userToken", userToken);
        try{
            HttpRequestor requestor = new HttpRequestor();
            requestor.setConnectTimeout(10000);
            response = requestor.doPost("https://api.example/app_api/v1/user/active_check", map);
        }catch (Exception e){
            e.printStackTrace();
        }
        return response;
    }

    /**
     * 进入主页面
     */
    public void jumpToMain(Context context){
        context.startActivity(new Intent(context, MainActivity.class));
        CacheActivity.finishActivity();
    }

    /**
     * 进入设备编号登录页
     */
    public void jumpToDeviceLogin(Context context) {
        // The stored deviceToken is removed before the device login page opens, so later reads of
        // that key find it gone.
        DataStorage.getInstance().remove(context, "deviceToken");
        Intent intent = new Intent(context, ABaseActivity.class);
        intent.putExtra("url", CommonUtil.getInstance().getPageURL(context,"/login-phone.html"));
        intent.putExtra("fullScreen", true);
        intent.putExtra("animInIndex", 3);
        intent.putExtra("animOutIndex", 2);
        context.startActivity(intent);
        CacheActivity.finishActivity();
    }

    /**
     * 进入用户登录页
     */
    public void jumpToUserLogin(Context context){
        // The stored userToken is removed before the account login page opens.
        DataStorage.getInstance().remove(context, "userToken");
        Intent iUserLogin = new Intent(context, ABaseActivity.class);
        iUserLogin.putExtra("url", CommonUtil.getInstance().getPageURL(context, "/login-account.html"));
        iUserLogin.putExtra("title", context.getResources().getString(R.string.title_login));
        iUserLogin.putExtra("leftBtnType", 0);
        iUserLogin.putExtra("rightBtnType", 0);
        iUserLogin.putExtra("animInIndex", 3);
        iUserLogin.putExtra("animOutIndex", 2);
        // With FLAG_ACTIVITY_CLEAR_TOP, an ABaseActivity already in the task is brought forward
        // and the activities above it are closed; the device login intent does not set this flag.
        iUserLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(iUserLogin);
        CacheActivity.finishActivity();
    }
}
