/*
 * Exercises MainGame after Launch.run has taken the app through the update check against a local
 * UpdateServer, then calls GameLogic's static methods and checks their effects through Robolectric
 * shadows. Each test gets a fresh server and game from openTheGame, and the server is stopped
 * afterwards. Values the game passes onward are read back from system properties named jni.*. The
 * main looper is idled after most calls so that work queued by the call under test has run before
 * the asserts.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Billing;
import standin.UpdateServer;

/** MainGame as the engine stand-in starts it, and the calls that the game makes on GameLogic. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private UpdateServer server;
	/**
	 * The activity that Launch.run reached; the tests observe GameLogic's effects on it.
	 */
	private MainGame game;

	@Before
	public void openTheGame() throws Exception {
		// Version 1.0, update type 0 and pay 1 take the run straight to MainGame.
		server = new UpdateServer("1.0", 0, 1, Launch.offeredFile(1024));
		Launch.run(server.checkUrl(), 0, "更新", false);
		game = Launch.game;
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ClipboardManager clipboard() {
		return (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Test
	public void gameOpensThroughTheEngine() throws Exception {
		ViewGroup content = game.findViewById(android.R.id.content);
		// The GL view sits first inside a LinearLayout, and the full-screen web layout is the
		// content view's second child.
		assertTrue(((LinearLayout) content.getChildAt(0)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertSame(game.m_fullWebLayout, content.getChildAt(1));
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(UpdateApk._self.serverjsonstr, System.getProperty("jni.UpdateServerJson"));
		String uuid = GameLogic.getUUid();
		// The UUID is 32 uppercase hex digits, and a second MainGame built below must report the
		// same value.
		assertTrue(uuid, uuid.matches("[0-9A-F]{32}"));
		assertEquals(1, GameLogic.getCodeId());

		Robolectric.buildActivity(MainGame.class).setup();
		assertEquals(uuid, GameLogic.getUUid());
		System.clearProperty("jni.UpdateServerJson");
		game.onWindowFocusChanged(true);
		assertNull("the answer goes to the game on the first focus only", System.getProperty("jni.UpdateServerJson"));

		TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		// An empty SIM country makes getCountryIso fall back to "US", while a non-empty one such
		// as "tw" is returned unchanged.
		shadowOf(phone).setSimCountryIso("");
		assertEquals("US", MainGame.getCountryIso(game));
		shadowOf(phone).setSimCountryIso("tw");
		assertEquals("tw", MainGame.getCountryIso(game));
	}

	@Test
	public void fullWebViewLoadsHandsOnAndCloses() throws Exception {
		GameLogic.OpenFullWebView("http://game.example/page");
		idle();
		// A second open while a page is showing leaves two children and the first URL loaded, so
		// that call has no effect.
		GameLogic.OpenFullWebView("http://game.example/other");
		idle();
		assertEquals(2, game.m_fullWebLayout.getChildCount());
		WebView web = (WebView) game.m_fullWebLayout.getChildAt(0);
		assertEquals("http://game.example/page", shadowOf(web).getLastLoadedUrl());
		// Child 1 is the top bar: a button, then a status text that changes from loading to
		// finished in onPageFinished.
		LinearLayout top = (LinearLayout) game.m_fullWebLayout.getChildAt(1);
		assertEquals("返回", ((Button) top.getChildAt(0)).getText().toString());
		TextView text = (TextView) top.getChildAt(1);
		assertEquals("页面加载中...", text.getText().toString());

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, "http://game.example/page");
		assertEquals("页面加载完成.", text.getText().toString());
		// The status text is hidden only after a delay, so the loop polls for up to five seconds
		// and idles the looper between sleeps.
		long end = System.currentTimeMillis() + 5000;
		while (text.getVisibility() != View.GONE && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(View.GONE, text.getVisibility());

		// A togame: URL is consumed: the call returns true, the whole URL goes to
		// jni.WebUrlToCplusplus, and the web view keeps its page.
		assertTrue(client.shouldOverrideUrlLoading(web, "togame:buy=1"));
		assertEquals("togame:buy=1", System.getProperty("jni.WebUrlToCplusplus"));
		assertEquals("http://game.example/page", shadowOf(web).getLastLoadedUrl());

		System.clearProperty("jni.GoBack");
		// The close URL empties the layout and sets jni.GoBack to ""; clearing the property first
		// makes sure the value comes from this call.
		client.shouldOverrideUrlLoading(web, "http://game.example/close");
		assertEquals(0, game.m_fullWebLayout.getChildCount());
		assertEquals("", System.getProperty("jni.GoBack"));
	}

	@Test
	public void backKeyGoesBackInThePageThenCloses() throws Exception {
		GameLogic.OpenFullWebView("http://game.example/page");
		idle();
		WebView web = game.m_fullWebView;
		// Two history entries let the web view go back once before the back key closes the page.
		shadowOf(web).pushEntryToHistory("http://game.example/page");
		shadowOf(web).pushEntryToHistory("http://game.example/next");

		System.clearProperty("jni.GoBack");
		// With history, the back key calls goBack, keeps the layout open and sets no jni.GoBack.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(2, game.m_fullWebLayout.getChildCount());
		assertNull(System.getProperty("jni.GoBack"));

		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, game.m_fullWebLayout.getChildCount());
		assertEquals("", System.getProperty("jni.GoBack"));
	}

	@Test
	public void copyAndPasteGoThroughTheClipboard() {
		// copy trims the surrounding spaces and newline before the text goes on the clipboard.
		GameLogic.copy("  邀请码 42 \n");
		assertEquals("邀请码 42", clipboard().getPrimaryClip().getItemAt(0).getText().toString());

		// paste reports its number, a comma and the clipboard text, and it reports nothing at all
		// when the clipboard is empty.
		GameLogic.paste(3);
		idle();
		assertEquals("3,邀请码 42", System.getProperty("jni.GoPaste"));

		System.clearProperty("jni.GoPaste");
		clipboard().clearPrimaryClip();
		GameLogic.paste(4);
		idle();
		assertNull(System.getProperty("jni.GoPaste"));
	}

	@Test
	public void shareSendsTextOrTheImage() throws Exception {
		// An empty image path shares plain text through a chooser, with the body also given in
		// sms_body.
		GameLogic.Share("标题", "内容", "");
		idle();
		Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("内容", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("内容", send.getStringExtra("sms_body"));

		File image = new File(game.getCacheDir(), "shot.png");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		GameLogic.Share("标题", "内容", image.getPath());
		idle();
		send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		File copy = game.getFileStreamPath("kepu.jpg");
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(3, copy.length());
	}

	@Test
	public void chargeGoesToBillingOnlyWhenPaymentIsOpen() {
		Billing.lastOrder = null;
		// With pay 0 the order never reaches Billing and a toast reports that payment is closed.
		GameLogic.pay = 0;
		GameLogic.Charge("{\"serverid\":2,\"money\":6,\"uid\":\"u1\",\"app_secret\":\"s\"}");
		idle();
		assertEquals("支付未开放!", ShadowToast.getTextOfLatestToast());
		assertNull(Billing.lastOrder);

		ShadowToast.reset();
		// With pay 1 the parsed fields reach Billing in order, and Billing's unpaid answer brings
		// the same toast.
		GameLogic.pay = 1;
		GameLogic.Charge("{\"serverid\":2,\"money\":6,\"uid\":\"u1\",\"app_secret\":\"s\"}");
		idle();
		assertEquals("serverid=2,money=6,uid=u1,app_secret=s", Billing.lastOrder);
		assertEquals("支付未开放!", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		Billing.lastOrder = null;
		// Malformed JSON is dropped with neither an order nor a toast.
		GameLogic.Charge("{\"serverid\":");
		idle();
		assertNull(Billing.lastOrder);
		assertNull(ShadowToast.getLatestToast());

		// setPaid is reset in finally so that a failing call cannot leave later tests paid; a paid
		// answer shows no toast.
		Billing.setPaid(true);
		try {
			GameLogic.Charge("{\"serverid\":3,\"money\":1,\"uid\":\"u2\",\"app_secret\":\"t\"}");
			idle();
		} finally {
			Billing.setPaid(false);
		}
		assertEquals("serverid=3,money=1,uid=u2,app_secret=t", Billing.lastOrder);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void exitClosesTheGame() {
		assertFalse(game.isFinishing());
		GameLogic.Exit();
		idle();
		assertTrue(game.isFinishing());
	}
}
