/*
 * Activity that hosts the native Cocos2d-x game. It adds a full-screen web-page overlay and serves
 * as the Android side of GameLogic's requests. GameLogic posts numbered messages to m_handler,
 * which turns them into UI-thread work: opening the overlay, pasting, paying, sharing or
 * finishing. At creation it layers an empty FrameLayout over the game view and derives a device
 * hash into GameLogic.uuid. On its first window focus it pushes UpdateApk's server JSON to native
 * code. The static _self is how GameLogic and the handler reach the live instance.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import standin.Billing;

public class MainGame extends Cocos2dxActivity {
	
	static{  
		// Loaded when the class initialises, before any JniHelper native method can be called.
		System.loadLibrary("cocos2dcpp");
	}  
	
	//coco2d-x 所需 
	 public Cocos2dxGLSurfaceView onCreateView() {
	        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
	        // Arguments are red, green, blue, alpha, depth and stencil sizes: RGB565 with no
	        // alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
	        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);         
	        return glSurfaceView;
	    }
	 
	 public LinearLayout onCreateLayout(Cocos2dxGLSurfaceView surfaceView)
	  {
		  LinearLayout l = new LinearLayout(this);
		  l.setOrientation(LinearLayout.VERTICAL);
		  l.addView(surfaceView);		 
		  
		  
		  return l;
	  }
	 
	  public static int GAME_CODE_ID = 1;
	  /**
	   * Assigned in onCreate; GameLogic calls it without a null check in several methods.
	   */
	  static MainGame _self;
	  WebView m_webView;
	  WebView m_fullWebView;
	  
	  FrameLayout m_webLayout;
	  LinearLayout m_fulltopLayout;
	  LinearLayout m_topLayout;
	  ImageView m_imageView;
	  Button m_backButton;
	  TextView m_text;
	  String m_fullUrl;
	  FrameLayout m_fullWebLayout;
	  
	  /**
	   * Set inside the UI runnable that builds the overlay and cleared in removeFullWebView. It
	   * keeps a second overlay from being stacked while one is showing.
	   */
	  Boolean hasopenWebView = false;
	  Boolean hasopenFullWebView = false;
	  /**
	   * Starts at 1 and drops to 0 on the first focus gain, so the server JSON is sent to native
	   * code once per activity instance.
	   */
	  int isstart = 1;

	  private String currentCountry = "US";
	  private String currentCode = "USD";
	  
	  /**
	   * The SIM's country code is preferred. When it is empty, the country of the device's locale
	   * is used instead.
	   */
	  public static String getCountryIso(Context context) {
		  String iso = "";
		        TelephonyManager mainTm = (TelephonyManager) context  
		                .getSystemService(TELEPHONY_SERVICE);  
		        if (mainTm != null) {  
		            iso = mainTm.getSimCountryIso();  
		        }  
		        if("".equals(iso)){  
		            iso = context.getResources().getConfiguration().locale.getCountry();  
		        }  
		       
		        return iso.trim();
		    } 
	  
	  public void onPay()
	  {
		  // A false result from billing is reported with the same "payment not open" toast as
		  // message 9.
		  if(!Billing.pay(GameLogic.serverId, GameLogic.money, GameLogic.uid, GameLogic.app_secret))
		  {
			  m_handler.sendEmptyMessage(9);
		  }
	  }
	  		
	  @Override
	  protected void onCreate(Bundle savedInstanceState)
	  {	  
		super.onCreate(savedInstanceState);
		
		//屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   
		 
		_self = this;
		  
		  m_fullWebLayout = new FrameLayout(this);
		  m_fullWebLayout.setPadding(0, 0, 0, 0);
		  
		  // addContentView stacks this layer above the game view set up by the base activity. It
		  // stays empty until openFullWebView fills it.
		  this.addContentView(m_fullWebLayout, new FrameLayout.LayoutParams(
		    		FrameLayout.LayoutParams.FILL_PARENT,
		    		FrameLayout.LayoutParams.FILL_PARENT)
		    	  );
			
		 // Until this has run, GameLogic.getUUid returns the empty string.
		 SetUniqueID();
	   } 
	  
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data)
	  {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for request code 1 closes the activity, whatever resultCode or data it
		// carries.
		if(requestCode == 1)//安装回调 
	    {
			this.finish();
	    }
	  	 
	  }
	  @Override
	  public void onWindowFocusChanged(boolean hasFocus)
	  {
		  if(hasFocus && isstart == 1)
		  {
			  isstart = 0;
			  // This reads UpdateApk._self, so the UpdateApk instance must still be set when
			  // MainGame first gains focus.
			  JniHelper.UpdateServerJson(UpdateApk._self.serverjsonstr);
		  }
	  }
	  
	    /**
	     * The file is copied in 1024-byte chunks into this app's files directory under
	     * resourceName. An exception such as a missing source is logged and not rethrown.
	     */
	    public void copyPrivateRawResourceToPubliclyAccessibleFile(
	            File privateFile, String resourceName) {
	        InputStream privateInputStream;
	        FileOutputStream publiclyAccessibleOutputStream;
	 
	        try {
	            privateInputStream = new FileInputStream(privateFile);
	            byte[] buffer = new byte[1024];
	            int count;
	            // World-readable mode lets the app that receives the share intent read the copied
	            // file through a file URI.
	            publiclyAccessibleOutputStream = _self.openFileOutput(
	                    resourceName, Context.MODE_WORLD_READABLE);
	            while ((count = privateInputStream.read(buffer, 0, buffer.length)) != -1) {
	                publiclyAccessibleOutputStream.write(buffer, 0, count);
	            }
	            privateInputStream.close();
	            publiclyAccessibleOutputStream.close();
	 
	        } catch (Exception e) {
	        	Log.i("2312321", e.getMessage());
	        }
	    }
	    
	    /**
	     * The intent is built from GameLogic's share fields. A non-empty image path makes it an
	     * image share and an empty path makes it plain text.
	     */
	    public void Share() {
	    	Intent intent=new Intent(Intent.ACTION_SEND);
	    	 
	    	intent.putExtra(Intent.EXTRA_SUBJECT, GameLogic.share_title);
	    	intent.putExtra(Intent.EXTRA_TEXT, GameLogic.share_content);
	    	intent.putExtra("sms_body",GameLogic.share_content);//这是短信
	    	if(!"".equals(GameLogic.share_imgFile))
	    	{
		    	intent.setType("image/*");
		    	File file = new File(GameLogic.share_imgFile);
		    	  copyPrivateRawResourceToPubliclyAccessibleFile(file, "kepu.jpg");
		    	  // The copy runs before this check. When the source is absent, the copy logs its
		    	  // exception and no EXTRA_STREAM is attached.
		    	  if(file.exists())
		    	  {
		    	    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getFileStreamPath("kepu.jpg")));
		    	  }
	    	}
	    	else
	    	{
	    		intent.setType("text/plain");
	    	}
	    	
			// The chooser uses the activity title as its heading.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
	    	startActivity(Intent.createChooser(intent, getTitle()));
	    }
	    
	  public void openFullWebView(String url)
	  {
		  m_fullUrl = url;
		  // The URL is stored before this check, but it only takes effect when no overlay is open.
		  if(!_self.hasopenFullWebView)
		  {
			  _self.runOnUiThread(new Runnable()
			  {
				  @SuppressLint("SetJavaScriptEnabled")
				public void run()
				{
					_self.hasopenFullWebView = true;
					m_fullWebView = new WebView(_self);
					 
					
					m_fullWebView.getSettings().setJavaScriptEnabled(true);  
					m_fullWebView.getSettings().setSupportZoom(true);  
					m_fullWebView.getSettings().setBuiltInZoomControls(true); 
					m_fullWebView.loadUrl(m_fullUrl); 
					 
					Log.i(m_fullUrl, "start");
					m_fullWebView.requestFocus();
					 
					m_fullWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							if (url.indexOf("close") >= 0)
							{
								removeFullWebView();
							}
						  
							if(url.indexOf("togame:") < 0)
							{
								view.loadUrl(url);
							}
							else
							{
								JniHelper.WebUrlToCplusplus(url);
							}
							return true;
						}
						// The Timer fires on a background thread, which cannot touch views. So it
						// posts message 0, and the handler hides the label on the UI thread one
						// second after each page finishes.
						public void onPageFinished(WebView view, String url) 
						{						 
						   Log.i(url, "success");
						   m_text.setText("页面加载完成.");
						   Timer timer = new Timer();
							TimerTask task = new TimerTask() {  //任务
							 public void run() {  
								_self.m_handler.sendEmptyMessage(0);
							}
							};
							timer.schedule(task, 1000); 
							
						   super.onPageFinished(view, url);
						 
						}						
					});
					
					// The page load started above and this WebViewClient were set before m_text
					// exists. WebView callbacks run on the UI thread only after this runnable
					// returns, so m_text is in place when onPageFinished uses it.
					m_text = new TextView(_self);
					m_text.setText("页面加载中...");
					
					Button backButton = new Button(_self);
					backButton.setText("返回");
					
					LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(
					            LinearLayout.LayoutParams.WRAP_CONTENT,
					            LinearLayout.LayoutParams.WRAP_CONTENT);
					    // The back button sits at the right of the top bar and closes the whole
					    // overlay rather than stepping back through page history.
					    backButtonParams.gravity = Gravity.RIGHT;  
					    backButtonParams.rightMargin = 0;
					    backButtonParams.topMargin = 0;
					backButton.setLayoutParams(backButtonParams);
					backButton.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							removeFullWebView();
							
						}
					});

					LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				            LinearLayout.LayoutParams.WRAP_CONTENT,
				            LinearLayout.LayoutParams.WRAP_CONTENT);
				    textParams.gravity = Gravity.CENTER; 
				    m_text.setLayoutParams(textParams);
				    m_text.setTextSize(25);
				    m_text.setTextColor(Color.BLUE);
				    textParams.leftMargin = 60;
				    textParams.rightMargin = 60;
				    
				    FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
				            LinearLayout.LayoutParams.WRAP_CONTENT,
				            LinearLayout.LayoutParams.WRAP_CONTENT);
				    		webViewParams.gravity =  Gravity.TOP | Gravity.LEFT;
				    		webViewParams.topMargin = 0;
				   m_fullWebView.setLayoutParams(webViewParams);
					
				    // This bar is added to the FrameLayout after the web view, so it draws on top
				    // of the page.
				    m_fulltopLayout = new LinearLayout(_self);
					m_fulltopLayout.setOrientation(LinearLayout.VERTICAL  );	
					m_fulltopLayout.addView(backButton);	
					m_fulltopLayout.addView(m_text);
					  
					
					m_fullWebLayout.addView(m_fullWebView);
					m_fullWebLayout.addView(m_fulltopLayout);
					
				}
				  });
		   }	  	  	  
	  }
	  
	  /**
	   * The device pieces are concatenated, hashed with MD5 and stored as 32 uppercase hex
	   * characters in GameLogic.uuid.
	   */
	  public void SetUniqueID()
	  {
		 
		    TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		    String m_szImei = TelephonyMgr.getDeviceId();
		    // Each term is one digit, the field's length mod 10. For example, a 12-character BOARD
		    // gives 2. With the "35" prefix the result is 15 characters.
		    String m_szDevIDShort = "35" + 
		    (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + 
		    (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + 
		    (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + 
		    (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + 
		    (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + 
		    (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + 
		    (Build.USER.length()%10) ; // 13 位哦！ 

		    String m_szAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		    String m_szWLANMAC = "";
		    String m_szLongID = "";
		    String m_szCPU = "";

		    try 
		    {
		    	 String cmdStr = "cat /proc/cpuinfo";
		         String str = "";
		         String[] cpuAbi = null;
		         
		         Process process = Runtime.getRuntime().exec(cmdStr);
		         InputStreamReader ir = new InputStreamReader(process.getInputStream());
		         LineNumberReader input = new LineNumberReader(ir);
		         while ((str = input.readLine()) != null)
		         {
		        	 // With a line like "Serial : 1234", split(":") gives " 1234", leading space
		        	 // included. The last Serial line wins. Any exception is swallowed, leaving
		        	 // m_szCPU empty.
		        	 if (str.startsWith("Serial"))
		        	 {
		        		  cpuAbi = str.split(":");
		        		  m_szCPU = cpuAbi[1];
		        	 }
		         }
		         input.close();

		    } 
		    catch (Exception e) 
		    {  
		    	
		    }
		     
		    // A null device ID or Android ID is appended as the text "null" by string
		    // concatenation.
		    m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID+ m_szWLANMAC+m_szCPU;
		   
		    Log.i("uuid", m_szLongID);
		    MessageDigest m = null;    
		    try { 
			    m = MessageDigest.getInstance("MD5"); 	     
			}catch(Exception e){  
			   e.printStackTrace();  
			} 
		    m.update(m_szLongID.getBytes(),0,m_szLongID.length());    
		    byte p_md5Data[] = m.digest();    
		      
		    String m_szUniqueID = new String();    
		    for (int i=0;i<p_md5Data.length;i++) {     
		    	// Bytes are masked to 0 to 255, and values up to 0xF get a leading zero. So 0x0A
		    	// becomes "0a", then "0A" after upper-casing, keeping every byte at two
		    	// characters.
		    	int b =  (0xFF & p_md5Data[i]);      
		        if (b <= 0xF)     
		        	m_szUniqueID+="0";      
		        m_szUniqueID+=Integer.toHexString(b);     
		    }   
		    m_szUniqueID = m_szUniqueID.toUpperCase();
		    GameLogic.uuid = m_szUniqueID;    
		}

	  
	  /**
	   * Nulling m_fullWebView also stops onKeyDown from intercepting the back key. Native code is
	   * told through GoBack.
	   */
	  public void removeFullWebView()
	  {
		  if(_self.hasopenFullWebView)
		  {
			  m_fullWebLayout.removeAllViews();
			  m_fullWebView = null;
	    	 _self.hasopenFullWebView = false;
	    	 JniHelper.GoBack();
	    	
		  }

	  }
	  	  
	  public void finishMain()
	  {
		  this.finish();
	  }
	  
	  @Override
	  public boolean onKeyDown(int keyCoder,KeyEvent event)
	  {
	       // With the overlay open, back first steps through the page history and closes the
	       // overlay once there is no history left. Every key returns false, reporting it as
	       // unhandled.
	       if(m_fullWebView != null)
	       {
	    	   if (m_fullWebView.canGoBack()  && keyCoder == KeyEvent.KEYCODE_BACK)
	    	   {
	    		   m_fullWebView.goBack();
	    	   }
	    	   else if (keyCoder == KeyEvent.KEYCODE_BACK)
	    	   {
	    		   this.removeFullWebView(); 
	    	   }
	       }
	 
	       return false;
	  }
	  
	  /**
	   * The Handler is created when the activity is instantiated on the main thread, so
	   * handleMessage runs on the UI thread. A code with no case does nothing here.
	   */
	  public Handler m_handler = new Handler()
	  {
		  
	        @Override
	        public void handleMessage(Message msg) 
	        {
	            switch (msg.what)
	            {
	                case 0:   
                    {                         	                         
	                    	if(_self.m_text != null)                                
	                    	{
	                    		_self.m_text.setVisibility(View.GONE);
	                    	}                                	                                              
	                    }
	                    break; 
	                case 1:
	                	_self.openFullWebView(GameLogic.fullurl);
                		break;
	                case 4:
	                {
	                	   ClipboardManager cmb = (ClipboardManager) _self.getSystemService(Context.CLIPBOARD_SERVICE);
	                	   // If the clipboard holds no text, nothing is sent to native code for
	                	   // this request.
	                	   if(cmb.hasText())
	                	   {
	                		   JniHelper.GoPaste(GameLogic.clipFlag,cmb.getText().toString().trim());
	                	   }	
	                }	              
	                break;
	                case 7:
	                	_self.onPay();
	                break;
	                case 8:
	                	_self.finishMain();
	                break;
	                case 10:
	                	_self.Share();
		            break;
	                case 9:	   
	                	Toast.makeText(MainGame.this, "支付未开放!", Toast.LENGTH_LONG).show();
	                break;
	              
	            }
	        }
	    };
	  
	}
