/*
 * Static fields here carry values between the game's requests and MainGame. A request stores its
 * inputs in these fields and then posts a numbered message to MainGame's handler. The handler runs
 * on the UI thread and reads the same fields back. So each setter has to write its fields before
 * it sends its message. The exception is copy, which writes to the clipboard directly.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GameLogic {
	public static String caseid;
	public static String sessionID;
	public static int channelID;
	public static String fullurl;
	public static String uid = "0";
	public static int serverId = 0;
	public static int money = 0;
	public static String app_secret = "";
	public static int clipFlag = 0;
	public static String uuid = "";
	public static int pay = 0;
	
	public static String share_title = "";
	public static String share_content = "";
	public static String share_imgFile = "";
	
	public static void OpenFullWebView(String c_url)
	{
		// Case 1 of the handler reads this static rather than the message, so it must be set
		// before the message is sent.
		fullurl = c_url;		
		MainGame._self.m_handler.sendEmptyMessage(1);
	}
	
	public static void copy(String content)
	{
		  // This needs MainGame._self, which is assigned in MainGame.onCreate. Leading and
		  // trailing whitespace is trimmed before the text is stored.
		  ClipboardManager cmb = (ClipboardManager)MainGame._self.getSystemService(Context.CLIPBOARD_SERVICE); 
		  cmb.setText(content.trim());	
		  
	}
	
	public static void paste(int flag)
	{
		// Case 4 of the handler hands this flag back to native code through GoPaste, together with
		// the clipboard text, so the caller can tell its paste requests apart.
		clipFlag = flag;
		MainGame._self.m_handler.sendEmptyMessage(4);
	}
	
	public static void Login()
	{
		Log.d("TAG", "login_by_lj_user");  
		if(MainGame._self != null)
		{  
			MainGame._self.m_handler.sendEmptyMessage(5);
		}
	}
	
	public static void LoginOut()
	{
		Log.d("TAG", "LoginOutGame");
		if(MainGame._self != null)
		{  
			MainGame._self.m_handler.sendEmptyMessage(6);
		}
	}
	
	public static void Charge(String payjson)
	{
		if(MainGame._self != null)
		{
			// While pay is 0, a request never reaches billing and only triggers the "payment not
			// open" toast (message 9).
			if(pay == 0)
			{
				MainGame._self.m_handler.sendEmptyMessage(9);
			}
			else 			
			{
				 JSONObject serveJson;
				try {
					// Malformed JSON or a missing key throws JSONException, and no message is
					// sent. Fields read before the failing key keep their new values.
					serveJson = new JSONObject(payjson);
					 serverId = serveJson.getInt("serverid");
					 money = serveJson.getInt("money");
					 uid = serveJson.getString("uid");
					 app_secret = serveJson.getString("app_secret");
					  
					 // Case 7 calls onPay, which passes these four fields to Billing.pay.
					 MainGame._self.m_handler.sendEmptyMessage(7);
		         } catch (JSONException e) {
		            e.printStackTrace();
		        }
			}
		}
	}
	
	public static void Share(String _share_title,String _share_content,String _share_imgFile)
	{
		share_title = _share_title;		
		share_content = _share_content;		
		share_imgFile = _share_imgFile;
		
		// Case 10 runs MainGame.Share, which reads the three share fields.
		MainGame._self.m_handler.sendEmptyMessage(10);
	}
	
	public static void Exit()
	{		
		MainGame._self.m_handler.sendEmptyMessage(8);
	}
	
	public static String getUUid()
	{
		return uuid;
		
	}
	
	public static int  getCodeId()
	{
		return MainGame.GAME_CODE_ID;
	}
}
