/*
 * Launch activity that shows the splash layout and configures UpdateApk's statics. It then starts
 * UpdateApk and finishes itself at once. finishMain closes this activity and any live MainGame or
 * UpdateApk.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrario.kepu.R;

public class Start extends Activity {
	static Start _self;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		_self = this;
		
		Intent main = new Intent(Start.this,UpdateApk.class);		
		// These are set before startActivity, so UpdateApk sees this configuration when it starts.
		UpdateApk.checkuri = "https://game-server.example/server.php";
		UpdateApk.platform = "kaifa";
		UpdateApk.downloadApkName = "kepugame.apk";
		UpdateApk.Forcedupdate = 0;
		startActivity(main);
		this.finish();
	}
	
	public void finishMain()
	{
		finish();
		// Null or already-finishing instances are skipped, so calling this repeatedly is harmless.
		if(MainGame._self != null && !MainGame._self.isFinishing())
		{
			MainGame._self.finish();
		}
		if(UpdateApk._self != null && !UpdateApk._self.isFinishing())
		{
			UpdateApk._self.finish();
		}
		
	}
}
