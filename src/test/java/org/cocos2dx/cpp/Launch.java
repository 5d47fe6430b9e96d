package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evrario.kepu.R;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.UpdateServer;

/*
 * The start: the app as Android starts it, with Robolectric as its host and the update server stand-in.
 *   mvn test -Dtest=Launch [-Dversion=1.0] [-Dupdatetype=0] [-Dpay=0] [-Dfile=PATH] [-Dforced=0] [-Dbutton=更新] [-Dback=false]
 * It launches Start, then does what Android would: creates each activity that is started, gives it focus,
 * runs the main looper, prints each screen, dialog, toast and other intent, and presses the dialog button
 * named by -Dbutton (else the positive one). It ends when the app exits or MainGame is up.
 * The tests drive the app through run() too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	static class Exit extends SecurityException {
	}

	static List<String> seen;
	static MainGame game;
	private static Activity activity;
	private static Toast toast;
	private static String text;

	@Test
	public void start() throws Exception {
		String path = System.getProperty("file", "");
		File file = path.isEmpty() ? offeredFile(200 * 1024) : new File(path);
		UpdateServer server = new UpdateServer(System.getProperty("version", "1.0"),
				Integer.getInteger("updatetype", 0), Integer.getInteger("pay", 0), file);
		try {
			run(server.checkUrl(), Integer.getInteger("forced", 0), System.getProperty("button", "更新"),
					Boolean.getBoolean("back"));
		} finally {
			server.stop();
		}
	}

	static File offeredFile(int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File file = File.createTempFile("kepu", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		return file;
	}

	/** Launches Start with the updater pointed at checkUrl and runs the app until it exits or MainGame is up. */
	static List<String> run(String checkUrl, int forced, String button, boolean back) throws Exception {
		seen = new ArrayList<>();
		game = null;
		activity = null;
		text = null;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit();
			}
		});
		try {
			Robolectric.buildActivity(Start.class).setup();
			show("screen: Start");
			UpdateApk.checkuri = checkUrl;
			UpdateApk.Forcedupdate = forced;
			drive(button, back);
		} catch (Throwable e) {
			if (!exited(e)) {
				throw e;
			}
			observe();
			show("exit");
			settle();
		} finally {
			System.setSecurityManager(null);
		}
		return seen;
	}

	private static void drive(String button, boolean back) throws Exception {
		Dialog dialog = null;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			observe();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null) {
				Class<?> screen = Class.forName(intent.getComponent().getClassName());
				activity = (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class), intent)
						.setup().windowFocusChanged(true).get();
				show("screen: " + screen.getSimpleName());
				if (activity instanceof MainGame) {
					game = (MainGame) activity;
					return;
				}
				if (back) {
					back = false;
					activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			}
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != dialog && latest instanceof AlertDialog && latest.isShowing()) {
				dialog = latest;
				press((AlertDialog) dialog, button);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the app neither exited nor reached MainGame: " + seen);
	}

	/** Prints the update text, the toast and the intents to other apps that are new since the last look. */
	private static void observe() {
		TextView progress = activity == null ? null : (TextView) activity.findViewById(R.id.textView1);
		if (progress != null && progress.getText().length() > 0 && !progress.getText().toString().equals(text)) {
			text = progress.getText().toString();
			show("updatelayout: " + text);
		}
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			show("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		while (intent != null && intent.getComponent() == null) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			show("intent: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
			intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		}
	}

	private static void press(AlertDialog dialog, String button) {
		show("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		Button chosen = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (chosen == null || !button.contentEquals(chosen.getText())) {
			chosen = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		}
		show("press: " + chosen.getText());
		chosen.performClick();
	}

	private static boolean exited(Throwable e) {
		for (; e != null; e = e.getCause()) {
			if (e instanceof Exit) {
				return true;
			}
		}
		return false;
	}

	/** The process is gone after an exit: let the timers it left run out, so that they reach no later run. */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && timerPending()) {
			Thread.sleep(20);
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (Throwable e) {
				// the app has exited: what its leftovers do is of no interest
			}
		}
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	private static boolean timerPending() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-") && thread.getState() != Thread.State.WAITING) {
				return true;
			}
		}
		return false;
	}

	static void show(String line) {
		System.out.println(line);
		seen.add(line);
	}
}
