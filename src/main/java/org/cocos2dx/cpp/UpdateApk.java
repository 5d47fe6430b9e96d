/*
 * Checks a server for a newer version when the splash screen first gains focus, then either starts
 * MainGame or offers an update. A Timer thread runs the check, fills the shared fields
 * (updatetype, newVersion, md5sign, patchUrl, updateUrl) and posts message 4 to a Handler on the
 * UI thread, which decides what happens next. Type 1 opens a browser, type 2 downloads an APK to
 * external storage and type 3 downloads a native library into the files dir, all on a background
 * thread. The download can resume a partial file and reports back through Handler messages 0
 * (size), 1 (progress), 2 (success) and 5 (give up and launch the game after one second).
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrario.kepu.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.update.apps.HttpConnect;

public class UpdateApk extends Activity{
    
	private TextView textView;           //下载提示
	/**
	 * Total expected bytes: the server's content length plus the resume offset, set in
	 * downLoadFile and used as the progress bar maximum.
	 */
	private int FileLength = 0;          //下载文件大小
	/**
	 * Bytes on disk so far, including any resumed part; the download thread writes it and message
	 * 1 on the UI thread reads it.
	 */
	private long DownedFileLength = 0;   //已下载文件大小
	private URLConnection connection;
	private InputStream inputStream;
	private RandomAccessFile outputStream;
	String savePath;
	
	private int updatetype;
	String packname;
	private ProgressBar progressBar;
	static String platform = "kaifa";
	static String downloadApkName = "download.apk";
	static String checkuri = "";
	String DirSourceFile;
	/**
	 * When 1, a failed check ends in the network-error dialog that quits, and declining an update
	 * quits; when 0, both paths go on to MainGame.
	 */
	static int Forcedupdate = 1;//是否强制更新 0
	static int ToSetNetWork = 0;
	private String packageName;
	private String nowVersion;
	private String newVersion;
	public String serverjsonstr;
	AlertDialog dialog;
	
	/**
	 * Set in onCreate to the latest instance; the Handler and download code reach files dir,
	 * md5sign and finish through it.
	 */
	static UpdateApk _self;
	
	private String patchUrl;
	private String md5sign;
    private String updateUrl;
    private String oss="androin"; 
    /**
     * Volatile because the UI thread sets it while the download thread polls it; 1 makes the read
     * loop stop reading while the exit dialog is up.
     */
    private volatile int sleepflag = 0;
    /**
     * Makes the update check run only on the first focus gain, not on every later one.
     */
    int isstart=1;
    
	/**
	 * Created during construction on the UI thread, so handleMessage runs there; background
	 * threads only talk to the UI through sendMessage.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// 线程已经被置成中断状态
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what){
            
                case 0:
                {
                	progressBar.setMax(FileLength);
                }
                    break;
                    
                case 1:
                {
                	
                	progressBar.setProgress((int)DownedFileLength);
                	// Converts bytes to megabytes with three decimals, e.g. 5242880 / 1048576
                	// gives "5.000".
                	String FileLengthresult=String.format("%.3f", (double)FileLength/(1024*1024));
                	String DownedFileLengthresult=String.format("%.3f", (double)DownedFileLength/(1024*1024));
                	textView.setText("我们正在努力的为您更新版本! 请稍等 .("
                                         +DownedFileLengthresult
                                         +"M/"
                                         +FileLengthresult+"M)");
      		    	// On each progress step the total length is written to a file named after
      		    	// md5sign; message 2 deletes that file.
      		    	String tmpFile  = _self.getFilesDir() +"/"
      		    			           +_self.md5sign +".txt";
      		    	DataOutputStream output;
      		    	try {
						output = new DataOutputStream(new FileOutputStream(tmpFile));
						output.writeInt(FileLength);
						output.close();	
					} catch (IOException e) {
					}
                	
                }
                    break;
                
                case 2:
                {
               	 	Toast.makeText(getApplicationContext(), "下载成功", Toast.LENGTH_LONG).show();
               	 	//删除文件
      		    	String tmpFile  = _self.getFilesDir() +"/" +_self.md5sign +".txt";
      		    	File file = new File(tmpFile);
      		    	if(file.exists())
      		    	{
      		    		file.delete();
      		    	}
               	 	// Type 2 hands the downloaded APK to the system installer through ACTION_VIEW
               	 	// with the package-archive MIME type, then ends the process.
               	 	if(updatetype == 2)
               	 	{
               	 		String str="/DownFile/"+downloadApkName;
               	 		String fileName = Environment.getExternalStorageDirectory()+str;
               	 		Intent intent = new Intent(Intent.ACTION_VIEW);
               	 		intent.setDataAndType(Uri.fromFile(new File(fileName)),
               			"application/vnd.android.package-archive");
               	 		startActivity(intent);
               	 		finishMain();
               	 	}
               	 	if(updatetype == 3)
               	 	{
               	 		Intent main = new Intent(UpdateApk.this, MainGame.class);
           		    	startActivity(main);
           		    	_self.finish();   
               	 	}
                }
                    break;
                    
                case 4:
                	// arg1 comes from yesOrNoUpdateApk: 0 goes on, -1 (failed check with forced
                	// update) does nothing here, leaving exit to the network-error dialog.
                	int isnet = msg.arg1;
                	boolean downloadflag = false;
                	
                	if(isnet == 0)
                	{
                		if (updatetype > 0)
                		{
                			// For type 3 a download is needed only when the local library file is
                			// missing or its MD5 differs from md5sign; a null MD5 counts as
                			// different.
                			if(updatetype == 3) {
                	     		if (patchUrl != "") {
                	     			String sofile = UpdateApk.this.getFilesDir()+"/libcocos2dcpp.so";
                	     			File file=new File(sofile);
                	     			if(file.exists())
                	     			{
                	     				String targetFileMd5Sign= getFileMD5(file);
                	     				if (md5sign.equals(targetFileMd5Sign)) {
                	     					//直接运行游戏;
                		     			} else {
                                            downloadflag = true;
                	    		    		
                					    }
                	     			}else {
                					  downloadflag = true;
                				}
                      	      }
                    		} else {
                				  // For other positive types a download is offered when the
                				  // server's version string differs from the installed
                				  // versionName.
                				  if (newVersion.equals(nowVersion)) {
                					  //直接运行游戏;
                				} else {
                                     downloadflag = true;
                      			} 
                			}
                			if(downloadflag)
                			{
                	    		// Switches to the update layout and keeps the progress bar hidden
                	    		// until the user accepts the update.
                	    		_self.setContentView(R.layout.updatelayout);
                			    progressBar=findViewById(R.id.progressBar1); 
                				progressBar.setVisibility(View.INVISIBLE);
                				textView=findViewById(R.id.textView1);
                				doNewVersionUpdate(nowVersion,newVersion);
                			}
                		}
                		// Reached when no download is needed, including updatetype 0, and starts
                		// MainGame after one second on a Timer thread.
                		if(downloadflag==false)
                		{
                			Timer timer = new Timer();
                        	TimerTask task = new TimerTask(){
                    		@Override
                    		public void run() {
                    		    Intent main = new Intent(UpdateApk.this, MainGame.class);
                    		    startActivity(main);
                    		    _self.finish();             				
                    		}
                        	}; 
                     	timer.schedule(task, 1000);
                	}
                	}
                	break;
                // Fallback after a failed download, a bad MD5, or a declined update that is not
                // forced: MainGame starts after one second.
                case 5:
                {
                
                	Timer timer = new Timer();
                TimerTask task = new TimerTask(){
              		
        		@Override
        		public void run() {
        		    Intent main = new Intent(UpdateApk.this, MainGame.class);
        		    startActivity(main);
        		    _self.finish();             				
        		}
            	}; 
         	timer.schedule(task, 1000);
                }
                	break;
            }
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        _self = this;
        _self.setContentView(R.layout.splashscreen);
    }
	
	/**
	 * Deferring the check until focus keeps the splash layout on screen; the network call runs on
	 * a Timer thread one second later and its result arrives as message 4.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus)
		{  
			 if(isstart==1)
			  {
			  isstart=0;
		      Timer timer = new Timer();
		      TimerTask task = new TimerTask(){
					@Override
					public void run() {
						Message message = new Message();
						message.what = 4;
						message.arg1 = yesOrNoUpdateApk();
						handler.sendMessage(message);
					}
				}; 
			  timer.schedule(task, 1000);	      
		  }
		}
	}
	
	/**
	 * Finishes this activity and the Start activity if it is still running, then ends the whole
	 * process with System.exit(0).
	 */
	public void finishMain() {
		finish();	
		if (Start._self != null && !Start._self.isFinishing())
		{
		  Start._self.finish();
		}
		System.exit(0);
	}	
	
	/**
	 * Consumes every key. A first Back press pauses the download via sleepflag and asks to quit;
	 * Cancel sets sleepflag back to 0 so reading resumes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isFinishing())
		{
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			sleepflag = 1;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("退出游戏?");
            // Returning true from the key listener keeps Back and other keys from dismissing the
            // dialog, so only the two buttons close it.
            builder.setTitle("提示").setOnKeyListener(new DialogInterface.OnKeyListener() {				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return true;
				}
			});
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finishMain();
				}
			});
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {        	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sleepflag = 0;
				}
			});
            dialog = builder.create();
            dialog.show();  
		}
		  return true;  
	}

	
	/**
	 * Dismisses the exit dialog when leaving the foreground; any exception from dismiss is
	 * ignored.
	 */
	public void onPause() {
		super.onPause();
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shown only when Forcedupdate is not 0, and its single button quits the app; a non-forced
	 * failure shows nothing.
	 */
	private void alertNetWorkError() {
		if (Forcedupdate != 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("亲！您的网络不稳定,你检查网络连接")
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							return true;
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finishMain();
						}
					});
			//检查在后台线程里跑, 对话框要回到界面线程显示
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					builder.show();
				}
			});
		}
	}
	
	/**
	 * Runs on the Timer thread. Returns -1 only when the check gave "Error" and Forcedupdate is 1;
	 * in every other case it returns 0.
	 */
	private int yesOrNoUpdateApk() {
		// Must be set before getVerName, which looks the package up by this field.
		packageName = getPackageName();
		nowVersion = getVerName(this);
		int updateflag = 0;
		newVersion = UpdateApk.this.goToCheckNewVersion();
		if (newVersion.equals("Error")) {
			if (Forcedupdate == 1)
			  updateflag = -1;
		} else {
			if (updatetype == 0) {
			} 
		}
		return updateflag ;
	}
	
	/**
	 * Type 3 shows a short prompt; other types show both version strings. Accept calls
	 * startUpdateApk; Cancel quits when forced, else posts message 5.
	 */
	private void doNewVersionUpdate(String nowVersion,String newVersion)
	{ 
    	StringBuffer sb = new StringBuffer();
			if (updatetype == 3) {
			sb.append("有更新哟，是否更新？");
		} else {
					sb.append("当前版本:");
					sb.append(nowVersion);
					sb.append(", 发现新版本:");
					sb.append(newVersion);
					sb.append(", 是否更新?");
		}
    	Dialog dialog = new AlertDialog.Builder(this).
                        setTitle("软件更新").
                        setMessage(sb.toString()).
                        setOnKeyListener(new DialogInterface.OnKeyListener() {
        			@Override
        			public boolean onKey(DialogInterface dialog, int keyCode,
        					KeyEvent event) {
        				return  true;          					
        			}
        		}).
                        setPositiveButton("更新", 
                        new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				startUpdateApk();
        			}
        		}).
                          setNegativeButton("取消", 
                          new DialogInterface.OnClickListener() {
                          	@Override
                          	public void onClick(DialogInterface dialog, int whichButton) {
                          	if (Forcedupdate == 1) {
                         		finishMain();
                  			}else
                  			    {
	                  			Message message = new Message();
	                        	message.what = 5;
	                        	_self.handler.sendMessage(message);
                  			    }
                          	}
                          })
                          .create();
                          dialog.show(); 
		}
	
     /**
      * Type 0 does nothing, type 1 opens updateUrl in a browser and ends the process, and types 2
      * and 3 show the progress bar and start the download thread.
      */
     private void startUpdateApk() {
		if (updatetype == 0) {

		} else if (updatetype == 1) {
			OpenBrowser(updateUrl);
			finishMain();
		} else {
			progressBar.setVisibility(View.VISIBLE);
			if (updatetype == 2) {
				goToDownloadApk();
			}
			if (updatetype == 3) {
			    goToDownloadApk();
			}
		}
	}
     
	 
	/**
	 * Runs the download off the UI thread; any exception escaping downLoadFile is turned into
	 * message 5.
	 */
	private void goToDownloadApk() {
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					if (updatetype == 2) {
						// Type 2 saves into DownFile on external storage, creating that one
						// directory level if needed.
						savePath = Environment.getExternalStorageDirectory() + "/DownFile";
						File file = new File(savePath);
			
						if (!file.exists()) {
							file.mkdir();
						}
						String savePathString = Environment.getExternalStorageDirectory() + "/DownFile" + "/"+ downloadApkName;
						downLoadFile(updateUrl, savePathString);
					} else {
						downLoadFile(patchUrl,getFilesDir()+"/libcocos2dcpp.so");
					}
				} catch (Exception e) {
					Message message = new Message();
					message.what = 5;
					handler.sendMessage(message);
				}
			}
		};
		thread.start();
	}
	
	private void OpenBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);
	}
	
    static char hexdigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8','9', 'a', 'b', 'c', 'd', 'e', 'f' }; 
	/**
	 * Reads the file in 1 KB chunks and returns 32 lowercase hex characters, or null when the path
	 * is not a regular file or reading fails, so callers comparing with equals treat null as a
	 * mismatch.
	 */
	public static String getFileMD5(File file) {
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		byte[] b = digest.digest();
		return byteToHexString(b);
	}

	/**
	 * Expects exactly 16 bytes, the MD5 length. Each byte gives the high nibble then the low one;
	 * the byte is widened with sign extension, so & 0xf is needed. Example: 0xAB (-85) becomes
	 * 0xFFFFFFAB, >>> 4 then & 0xf gives 0xa, and & 0xf gives 0xb, so "ab".
	 */
	private static String byteToHexString(byte[] tmp) 
	{ 
		char str[] = new char[16 * 2]; 
	    int k = 0;                                          
	    for (int i = 0; i < 16; i++) {                      
	    byte byte0 = tmp[i];                                
	    str[k++] = hexdigits[byte0 >>> 4 & 0xf];            
	    str[k++] = hexdigits[byte0 & 0xf];                  
	    }                                                   
	    return new String(str);
	}
	
	public boolean checkNetwork() {
		return APNUtil.isNetworkAvailable(this);
	}
	 
     protected void onResume(){
     	super.onResume();
	 }
	
	/**
	 * Without network: forced mode shows the error dialog, otherwise updatetype becomes 0 so the
	 * Handler launches the game; both return "Error". Otherwise it posts code, os, qudao and
	 * version as JSON through HttpConnect and parses the reply.
	 */
	private String goToCheckNewVersion() {
		JSONObject serveJson = null; 
		if (!checkNetwork())
		{
			 if (Forcedupdate == 1)
			 {
               alertNetWorkError();
               return "Error"; 
			 }
             else
             {
            	 updatetype = 0;
            	 return "Error"; 
             }
		 }
		System.out.println("");
		HttpConnect hc = new HttpConnect(checkuri,this);
		JSONObject jsonObject = new JSONObject();
		try {
        	jsonObject.put("code", "100");
        	jsonObject.put("os", oss);
        	jsonObject.put("qudao",platform);
        	// nowVersion was already filled by yesOrNoUpdateApk before this call, so the server
        	// sees the installed version.
        	jsonObject.put("version", nowVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serveJson = hc.getDataAsString(jsonObject);
        if (serveJson == null)
        {
            alertNetWorkError();
            return "Error";
        }else
        {
        	try
        	{
        		// isversion, updatetype and url are required; a missing one throws JSONException
        		// and the check ends with "Error".
        		newVersion = serveJson.getString("isversion");
        		updatetype = serveJson.getInt("updatetype");
        		updateUrl = serveJson.getString("url");
        		if(serveJson.has("pay"))
        		{
        			GameLogic.pay = serveJson.getInt("pay");
        		}	
        		// Reset to empty strings first so that, when the reply lacks md5sign or patchurl,
        		// later equals calls run on empty strings rather than null.
        		patchUrl = "";
        		md5sign = "";
        		if(serveJson.has("md5sign"))	
        		{
        			md5sign =serveJson.getString("md5sign");
        		}
        		if(serveJson.has("patchurl"))
        		{
        			patchUrl =serveJson.getString("patchurl");
        		}
        		serverjsonstr = serveJson.toString();	
        	}
        	catch (Exception e)
        	{
                  alertNetWorkError();
                  return "Error";
        	}
        	// A server reply whose version is literally "Error" is handled as a failed check, the
        	// same as a missing response.
        	if (newVersion.equals("Error"))
            {
                alertNetWorkError();
                return "Error";
            }
        }
		return newVersion;
	}
	
	/**
	 * Returns null when the package is not found; also records the package name and APK path into
	 * packname and DirSourceFile.
	 */
	private String getVerName(Context context) {
		String verName = null;
		try {
			verName = context.getPackageManager().getPackageInfo(packageName,0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("no error！！！！");
		}
	    packname = context.getApplicationInfo().packageName;
		DirSourceFile = context.getApplicationInfo().sourceDir;
		return verName;
	}
		
	/**
	 * For type 2, an APK already on disk whose MD5 equals md5sign is treated as downloaded:
	 * message 2 is sent and nothing is fetched.
	 */
	public void downLoadFile(String httpUrl, String savePathString) 
	{   
		if(updatetype==2)
		{
			String apkfile = Environment.getExternalStorageDirectory()+"/DownFile/"+downloadApkName;
			File sfile=new File(apkfile);
			if(sfile.exists())
			{
				String targetFileMd5Sign= getFileMD5(sfile);
				if (md5sign.equals(targetFileMd5Sign)) {
					//直接运行程序
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
					return;
				} 
			}
		}
		
		long savePosition = 0;
		File file = new File(savePathString);
		try {
			URL url = new URL(httpUrl);
			connection = url.openConnection();
			try{
		    	// sign.txt stores the signature of the last download started. savePosition -1
		    	// marks the partial file as unusable: no sign.txt yet, or a different signature.
		    	// sign.txt is then rewritten with the current md5sign.
		    	String tmpFile  = _self.getFilesDir() +"/sign.txt";
	           File sfile=new File(tmpFile);
		       if(sfile.exists()){
		        // a different signature than last time means the partial file is stale
		        DataInputStream input = new DataInputStream(new FileInputStream(tmpFile));
		        String oldmd5Sign = input.readUTF();
		        // Only the first 32 characters, the length of an MD5 hex string, are compared with
		        // md5sign.
		        oldmd5Sign = oldmd5Sign.substring(0, Math.min(32, oldmd5Sign.length()));
	         	if(!oldmd5Sign.equals(md5sign))
			     {
			     savePosition=-1;		          
				}
		        sfile.delete();
		        input.close();
		        }else{
				   savePosition = -1;
		        }		     
				sfile.createNewFile();
		      DataOutputStream output = new DataOutputStream(new FileOutputStream(tmpFile));
				output.writeUTF(md5sign);
				output.close();
			}
			catch(IOException err)
			{
				Message message = new Message();
             	message.what = 5;
             	handler.sendMessage(message);
				return;
			}
			
			// A target that does not exist yet is created empty and savePosition becomes 0, so the
			// resume branch below reads a length of 0.
			if (!file.exists()) {
				try {		            
					
					file.createNewFile();					
					savePosition = 0;				
					
				} catch (IOException e1) {
					Message message = new Message();
	             	message.what = 5;
	             	handler.sendMessage(message);
					return;
				}
			}
			
			// -1 throws away the partial file and starts at 0; otherwise it resumes from the file
			// length, e.g. 300000 bytes on disk sends "bytes=300000-".
			if(savePosition==-1)
			{
				file.delete();
				savePosition = 0;
			}
			else
			{
			    savePosition = file.length();
			}
			
			if (savePosition > 0) {
				// Must be set before getInputStream, which opens the connection and sends the
				// request.
				connection.setRequestProperty("RANGE","bytes=" + String.valueOf(savePosition) + "-");				
			}
			inputStream = connection.getInputStream();		
			
		} catch (MalformedURLException e) {
			Message message = new Message();
         	message.what = 5;
         	handler.sendMessage(message);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Message message = new Message();
         	message.what = 5;
         	handler.sendMessage(message);
			return;
		}
		
		Message message = new Message();
		try {
			outputStream = new RandomAccessFile(file, "rw");
			byte[] buffer = new byte[1024 * 4];
			int contentLength = connection.getContentLength();
			DownedFileLength = savePosition;
			// With a resumed request the content length is the remaining part, e.g. 700000
			// remaining plus 300000 on disk gives a total of 1000000.
			FileLength = (int) (contentLength + savePosition);
			message.what = 0;
			handler.sendMessage(message);
			if (savePosition > 0) {
				outputStream.seek(savePosition);
			}
			// While sleepflag is 1 the loop keeps turning without reading, and reading continues
			// once Cancel resets it.
			while (DownedFileLength < FileLength) {
				if(sleepflag == 0)
				{
				int lens = inputStream.read(buffer);
				if (lens == -1) {
					//连接提前断开: 已下载的部分留着, 下次续传
					throw new IOException();
				}
				DownedFileLength += lens;
				outputStream.write(buffer, 0, lens);	
				Message message1 = new Message();
				message1.what = 1;
				handler.sendMessage(message1);
				}
			}
			outputStream.close();
			// The finished file must match md5sign ignoring case; on mismatch it is deleted so the
			// next attempt starts over, and message 5 launches the game.
			if (!md5sign.equalsIgnoreCase(getFileMD5(file))) {
				file.delete();
				Message message3 = new Message();
				message3.what = 5;
				handler.sendMessage(message3);
				return;
			}
			Message message2 = new Message();
			message2.what = 2;
			handler.sendMessage(message2);
		} catch (FileNotFoundException e) {
			Message message2 = new Message();
         	message2.what = 5;
         	handler.sendMessage(message2);
		} catch (IOException e) {
			Message message2 = new Message();
         	message2.what = 5;
         	handler.sendMessage(message2);
		}
	}
}
