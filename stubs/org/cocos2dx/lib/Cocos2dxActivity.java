/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this project).
 * It only builds the screen the way MainGame expects: the project's GL view inside the project's layout.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

public abstract class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateLayout(onCreateView()));
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();

	public abstract ViewGroup onCreateLayout(Cocos2dxGLSurfaceView surfaceView);
}
