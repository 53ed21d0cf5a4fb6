/*
 * Moves bundled content out of the APK in one of two ways. The first copies an asset directory
 * tree into the app's files directory on a new thread. The second copies a zip asset into the
 * cache directory and extracts it with ZipExtractorTask. Both report through the CopyListener
 * given to the constructor, and extraction needs a Context that is an Activity. getPath then uses
 * the stored copy flag to choose between the copied page and the given path.
 */
package com.jalrivik.dctrail.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class CopyAssetsFiles  implements ZipExtractorTask.UnzipListener{
	private static final String TAG = "CopyAssetsFiles";
	private CopyListener copyListener;
	
	public interface CopyListener {
		public void copyComplete(boolean result);

	} 
	
	
	public CopyAssetsFiles(CopyListener listener){
		this.copyListener = listener;
	}
	
	/**
	 * copyComplete runs on the worker thread, not the UI thread, so the listener must switch
	 * threads before it touches views.
	 */
	public void copyAllAssetsFilesToStorage(final Context context,final String dirname){
		new Thread(){
            public void run(){
                boolean result = copyDir(context,dirname);
                copyListener.copyComplete(result);
            }
        }.start();
	}
	
	/**
	 * Streams the asset in 1 KB chunks to cacheDir/outZipFile and then starts extraction into the
	 * files directory.
	 */
	public void copyPageZipFromAssetsToStorage(final Context context,final String inZipFile,final String outZipFile){
		
		new Thread(){
            public void run(){
            	
            	OutputStream myOutput = null;
                InputStream myInput = null;
                File f = context.getCacheDir();
                String outFileName = f.getAbsolutePath() + "/";

                try {
                    if (!f.exists() && !f.mkdirs()) {
                        Log.e(TAG, "Failed to make directories:" + f.getAbsolutePath());
                    }
                    
                    myOutput = new FileOutputStream(outFileName+outZipFile);
                    myInput = context.getAssets().open(inZipFile);

                    byte[] buffer = new byte[1024];
                    int length = myInput.read(buffer);
                    while (length > 0) {
                        myOutput.write(buffer, 0, length);
                        length = myInput.read(buffer);
                    }
                    
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (myInput != null) {
                            myInput.close();
                        }
                        if (myOutput != null) {
                            myOutput.flush();
                            myOutput.close();
                        }
                    } catch (IOException e) {
                    	e.printStackTrace();
                    }
                }
            	
            	// This runs after the finally block whether or not the copy succeeded.
            	unzipFile(context,outFileName+outZipFile);
            }
        }.start();
		
	}
	
	public void unzip(final Context context,final String fileName){
		unzipFile(context, Constants.FILE_PATH_CACHE + fileName);
	}
	
	/**
	 * The cast throws ClassCastException for a non-Activity Context. The task is created and
	 * executed on the UI thread via runOnUiThread.
	 */
	private void unzipFile(final Context context,final String zipPath){
		Activity act = (Activity)context;
		act.runOnUiThread(new Runnable(){  
	           public void run(){  
	               
	        	  ZipExtractorTask task = new ZipExtractorTask(zipPath, context.getFilesDir() + "/",
	        			  	context);
	        	  	task.setListener(CopyAssetsFiles.this);
	                task.execute();
	           }  
	       });  
	}
	
	/**
	 * A finished extraction is always reported as success.
	 */
	@Override
	public void unzipComplete() {
		
		copyListener.copyComplete(true);
	}
	
	/**
	 * Deletes and recreates the target and treats any asset with an empty listing as a file. For
	 * example, copyDir("page") recurses into page/html and copies page/html/help.html. The first
	 * failure returns false, and earlier copies stay in place.
	 */
	private boolean copyDir(Context context,String dirname){
		
		FileTools.delFile(context.getFilesDir()+"/"+dirname);
		
		new File(context.getFilesDir()+"/"+dirname).mkdir();
		AssetManager am = context.getAssets();
		try{
			String[] files = am.list(dirname);
			String dname = "";
			for (String fname:files){
				dname = dirname+"/"+fname;
				if(am.list(dname).length==0){
					if(!copyFile(context,dname)){
						return false;
					}
				}else if(!copyDir(context,dname)){
					return false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
			}	
		return true;
	}
	
	/**
	 * The file keeps its asset-relative path under the files directory, so its parent directory
	 * must already exist. An exception while closing is only printed and still returns true.
	 */
	private boolean copyFile(Context context,String filename){
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = context.getAssets().open(filename);
			byte[] buffer = new byte[8 * 1024];
			File file = new File(context.getFilesDir()+"/"+filename);
			file.createNewFile();
			out = new FileOutputStream(file);
			// available() is only an estimate, so the asset is read to its end
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			
			e.printStackTrace();
			return false;
		}finally{
			try{
				if(in!=null){
					in.close();
				}
				if(out!=null){
					out.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	public static String getPath(Activity act,String path){
		boolean isCopyComplete = DataStorage.getInstance().getBoolean(act, Constants.COPY_COMPLETE_FLAG);
		
		if(isCopyComplete){
			return "file://"+act.getFilesDir()+"/"+"page"+path;
		}else{
			return path;
		}
	}
	
	// Returns false once the data is written and closed, true if writing or closing failed.
	public static boolean saveFileToCopyPath(Activity act,String fileName,String data){
		FileOutputStream out=null;
		BufferedWriter bfw = null;
		boolean result = true;
		
		try {
			File file = new File(act.getFilesDir()+"/"+fileName);
			file.createNewFile();
			out = new FileOutputStream(file);
			bfw = new BufferedWriter(new OutputStreamWriter(out));
			bfw.write(data);
			// The text is still buffered here, so a flush failure inside close sets the result
			// back to true.
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			try {
				if(bfw!=null)
					bfw.close();
			} catch (IOException e) {
				e.printStackTrace();
				result = true;
			}
		}
		return result;
	}
}
