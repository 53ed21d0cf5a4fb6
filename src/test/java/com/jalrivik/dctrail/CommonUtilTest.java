/*
 * Checks CommonUtil.getURLParamsMap, which splits a URL's query into a key to value map, and
 * getAnimation, which maps an int code to a slide animation resource.
 */
package com.jalrivik.dctrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrivik.dctrail.utils.CommonUtil;

import org.junit.Test;

import java.util.Map;

/**
 * The URL parameter and animation rules of CommonUtil that the PayPal pages and page hosts use.
 */
public class CommonUtilTest {

    @Test
    public void urlParamsAreTheQueryBetweenTheFirstAndSecondQuestionMark() {
        assertEquals(Map.of("token", "T", "PayerID", "P"),
                CommonUtil.getURLParamsMap("https://www.bustour.example/paypal-pay?token=T&PayerID=P"));
        // The empty pieces between "&&" and after the trailing "&" add no entries.
        assertEquals("a=b=c keeps b, a key alone maps to \"\"", Map.of("a", "b", "flag", ""),
                CommonUtil.getURLParamsMap("http://x.example/p?a=b=c&flag&&"));
        // Only the text between the first and second '?' is read, so c=3 is dropped and b keeps
        // the value 2.
        assertEquals(Map.of("b", "2"), CommonUtil.getURLParamsMap("http://x.example/p?b=2?c=3"));
        // A URL whose query is empty gives an empty map, and so does a URL with no '?' at all.
        assertTrue(CommonUtil.getURLParamsMap("http://x.example/p?").isEmpty());
        assertTrue(CommonUtil.getURLParamsMap("http://x.example/p").isEmpty());
    }

    @Test
    public void animationCodesOneToEightAndTheDefault() {
        int[] expected = {R.anim.slide_freeze, R.anim.slide_left_in, R.anim.slide_left_out,
                R.anim.slide_right_in, R.anim.slide_right_out, R.anim.slide_top_in,
                R.anim.slide_top_out, R.anim.slide_bottom_in, R.anim.slide_bottom_out, R.anim.slide_freeze};
        // Codes 1 to 8 walk the slide animations in pairs: left, right, top and bottom, each with
        // its in animation before its out animation. Codes 0 and 9 fall back to slide_freeze.
        for (int code = 0; code <= 9; code++) {
            assertEquals("code " + code, expected[code], CommonUtil.getInstance().getAnimation(code));
        }
        // A negative code also falls back to slide_freeze.
        assertEquals(R.anim.slide_freeze, CommonUtil.getInstance().getAnimation(-1));
    }
}
