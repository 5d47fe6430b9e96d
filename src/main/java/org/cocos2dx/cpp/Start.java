package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrario.kepu.R;

public class Start extends Activity {
	static Start _slef;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		_slef = this;
		
		Intent main = new Intent(Start.this,UpdateApk.class);		
		UpdateApk.checkuri = "https://game-server.example/server.php";
		UpdateApk.patfrom = "kaifa";
		UpdateApk.downloadApkName = "kepugame.apk";
		UpdateApk.Forcedupdate = 0;
		startActivity(main);
		this.finish();
	}
	
	public void finishMain()
	{
		finish();
		if(MainGame._self != null && !MainGame._self.isFinishing())
		{
			MainGame._self.finish();
		}
		if(UpdateApk._slef != null && !UpdateApk._slef.isFinishing())
		{
			UpdateApk._slef.finish();
		}
		
	}
}
