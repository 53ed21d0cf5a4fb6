/*
 * Groups helpers for building asset page URLs, launching map navigation intents, checking
 * installed packages, downloading and reshaping bitmaps, saving view screenshots, parsing URL
 * query strings and mapping animation codes to resource ids. None of the instance methods reads a
 * field, and the network and file work runs synchronously on the calling thread.
 */
package com.jalrivik.dctrail.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.jalrivik.dctrail.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonUtil {
		
	private static CommonUtil commonUtil;

	public static CommonUtil getInstance() {
		return commonUtil == null ? new CommonUtil() : commonUtil;
	}
	
	/**
	 * Removes every double quote, single quote and percent sign and keeps all other characters in
	 * order, so ab"c'd%e becomes abcde.
	 */
	public String cardCodeRegex(String str ) {
		
		String pattern = "\"|\'|%";
		str = str.replaceAll( pattern, "" ) ;
		return str ;		
	}
	
	public  String getPageURL(Context context,String pageName){
		
		String pageURL = Constants.PAGE_ROOT+pageName;
		
		int languageType = DataStorage.getInstance().getInt(context, "languageType");
		if(languageType == 0){
			languageType = AppUtil.getSystemLanguageType(context);
		}
		
		switch (languageType) {
		case Constants.LANGUAGE_TYPE_EN:
			pageURL = Constants.PAGE_ROOT+pageName;
			break;
		case Constants.LANGUAGE_TYPE_RCH:
			pageURL = Constants.PAGE_ROOT+pageName;
			break;
		default:
			break;
		}

		return pageURL;
	}

	/**
	 * When the Google Maps package is installed, the navigation intent is pinned to it with
	 * setPackage. Otherwise a generic geo: view intent goes to any map app. The floats are joined
	 * with default formatting, such as 1.5,-2.25.
	 */
	public void mapDirection(Context context,float latitude,float longitude ){
		Intent intent = null;
		if (isAppInstalled(context, "com.google.android.apps.maps")) {			
			Uri uri = Uri.parse("google.navigation:q="+latitude+","+longitude);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setPackage("com.google.android.apps.maps" );			
			context.startActivity(intent);
		}else{
			Uri uri = Uri.parse("geo:"+latitude+","+longitude	) ;  
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
	
	/**
	 * A non-empty address replaces the coordinates in the Google Maps query and is inserted
	 * without URI encoding. The geo: fallback uses only lat and lng and ignores the address.
	 */
	public void  mapDirection(Context context,float lat,float lng,String address){
		Uri uri = null;  
		Intent intent = null;
		if (isAppInstalled(context, "com.google.android.apps.maps")) {			
			uri = Uri.parse("google.navigation:q="+lat+","+lng);
			if(address!=null&&!address.equals("")){				
				uri = Uri.parse("google.navigation:q="+address);
			}
			intent = new Intent(Intent.ACTION_VIEW, uri);			
			intent.setPackage("com.google.android.apps.maps" );			
			context.startActivity(intent);
		}else{
				uri = Uri.parse("geo:"+lat+","+lng	) ;  
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
	
	/**
	 * Copies every installed package name into a list and does a linear contains check. A null
	 * package list yields false.
	 */
	public static boolean isAppInstalled(Context context, String packageName){  
		final PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if(pinfo != null){  
			for(int i = 0; i < pinfo.size(); i++){  
				String pn = pinfo.get(i).packageName;  
				pName.add(pn);  
			}  
		}  
		return pName.contains(packageName);
	} 
	
	/**
	 * Allows at most 6000 ms to connect and sets no read timeout. Any exception, such as a
	 * malformed URL or an HTTP error status, is printed and gives null, as does data BitmapFactory
	 * cannot decode. The stream and connection are released in finally either way.
	 */
	public static Bitmap getHttpBitmap(String url){  
        Bitmap bitmap = null;  
        HttpURLConnection conn = null;
        InputStream is = null;
        try {  
            URL imgUrl = new URL(url);  
            conn = (HttpURLConnection)imgUrl.openConnection();  
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);  
            conn.setUseCaches(false);
            is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);  
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {
            IOUtil.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;  
    }  
	
	/**
	 * Renders the view at its current size and saves it as PNG, where the quality of 100 has no
	 * effect. An unwritable path becomes InvalidParameterException, which the outer catch logs
	 * like any other failure, including a zero-sized view that createBitmap rejects.
	 */
	public void getScreenShot(View v ,String filePath) {
        try {
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas();
            c.setBitmap(b);
            v.draw(c);
            try {
                FileOutputStream fos = new FileOutputStream(filePath);
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (FileNotFoundException e) { 
                throw new InvalidParameterException();
            }
        } catch (Exception e) {
        	 Log.i("截屏", "内存不足！");
            e.printStackTrace();
        }
    }
	
	/**
	 * Draws an opaque rounded rectangle with radius pixels on a transparent canvas, then paints
	 * the source with SRC_IN so only pixels inside that mask survive. Only the mask's alpha
	 * matters, not its RGB color.
	 */
	public static Bitmap toRoundCornerImage(Bitmap bitmap, int pixels) {
		Bitmap canvasBitmap;
		Canvas canvas;

		canvasBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(canvasBitmap);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect1);
		final float roundPx = pixels;

		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect1, rect1, paint);

		return canvasBitmap;
	}
	
	/**
	 * Uses the shorter side as the diameter and scales the whole source into a circle at the
	 * top-left. For example, 200×100 gives a 100-pixel circle in a 200×100 output whose right half
	 * stays transparent, and the source is squeezed, not cropped.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int diameter;
		if(width>height)
		{
			diameter=height;
		}else{
			diameter=width;
		}
		
		Bitmap output = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);		
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rectF;
		
		rectF = new RectF(0,0,diameter,diameter);
		canvas.drawRoundRect(rectF, diameter/2, diameter/2, paint);
		 paint.setXfermode(new  PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));  
         canvas.drawBitmap(bitmap,null,rectF,paint); 
         return output;
	}
	
	/**
	 * drawColor fills the whole bitmap, and the rounded rectangle uses the same color, so the
	 * result is one solid rectangle.
	 */
	public static Bitmap drawColorRect(int width,int height){
		Bitmap output = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final int color = 0xff666666;
		paint.setAntiAlias(true);
		paint.setColor(color);
		RectF rectF;
		rectF = new RectF(0,0,width,height);
	 	canvas.drawColor(color);
	 	canvas.drawRoundRect(rectF, width/2, height/2, paint);
		return output;
	}
	
	/**
	 * Decodes nothing. a=1 maps a to 1, while b and b= both map b to an empty string. c=x=y keeps
	 * only x, empty segments are skipped and a repeated key keeps its last value. With no query
	 * the map comes back empty.
	 */
	public static Map<String, String> getURLParamsMap(String url) {
		Map<String, String> map = new HashMap<String, String>();
		
		String params = truncateUrlPage(url);
		if(params == null){
			return map;
		}
		
		String[] paramsArray = params.split("[&]");
		
		for(String param:paramsArray){
			String[] paramArray=param.split("[=]");
			if(paramArray.length>1){
				map.put(paramArray[0], paramArray[1]);
			}else{
				if(!paramArray[0].isEmpty()){
					map.put(paramArray[0], "");
				}
			}
		}
		return map;
	}
	
	/**
	 * Returns the text between the first and second question marks of the trimmed URL. p?a=1 gives
	 * a=1, but p? gives null because split drops the trailing empty piece.
	 */
	private static String truncateUrlPage(String strURL) {
		String str = strURL.trim();
		String[] arrSplit = str.split("[?]");
		if(str.length()>1 && arrSplit.length>1 && arrSplit[1] != null){
			return  arrSplit[1];
		}else{
			return null;
		}
	}
	
	/**
	 * Codes 1 to 8 pair up as in and out for left, right, top and bottom in that order. 0 and any
	 * other value give slide_freeze.
	 */
	public int getAnimation(int animType) {
		int animResId = R.anim.slide_freeze;
		
		switch (animType) {
		case 1:
			animResId = R.anim.slide_left_in;
			break;
		case 2:
			animResId = R.anim.slide_left_out;
			break;
		case 3:
			animResId = R.anim.slide_right_in;
			break;
		case 4:
			animResId = R.anim.slide_right_out;
			break;
		case 5:
			animResId = R.anim.slide_top_in;
			break;
		case 6:
			animResId = R.anim.slide_top_out;
			break;
		case 7:
			animResId = R.anim.slide_bottom_in;
			break;
		case 8:
			animResId = R.anim.slide_bottom_out;
			break;
		case 0:
		default:
			animResId = R.anim.slide_freeze;
			break;
		}
		
		return animResId;
	}
	
}
