/*
 * Native entry points into the cocos2dcpp library that MainGame loads at class initialisation.
 */
package org.cocos2dx.cpp;

public class JniHelper {
	public static native void UpdateServerJson(String strJson);// 传入服务器的json字段 
	  public static native void WebUrlToCplusplus(String weburl);
	  public static native void GoBack();
	  public static native void GoPaste(int flag, String content);
	  
}
