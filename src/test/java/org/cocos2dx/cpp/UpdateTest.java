/*
 * Runs the app from Start through UpdateApk against a local UpdateServer for each update type and
 * failure, judging each run by the lines Launch.run records: screens, dialogs, presses, toasts,
 * outside intents and exit. The run helpers stop the previous server before starting the next one,
 * and the @After method stops the last. Later runs in a test depend on the APK, sign.txt and
 * library files that earlier runs left behind.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.evrario.kepu.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.UpdateServer;

/** Start and UpdateApk, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * One 64 KB random file is served for the APK, for the patch library and for every MD5 check.
	 */
	private File offered;
	private byte[] data;
	private UpdateServer server;

	@Before
	public void offer() throws Exception {
		offered = Launch.offeredFile(64 * 1024);
		data = Files.readAllBytes(offered.toPath());
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	private List<String> run(String version, int updatetype, int forced, String button) throws Exception {
		return run(new UpdateServer(version, updatetype, 1, offered), forced, button);
	}

	/**
	 * Only one server is up at a time, and server.fetches counts only the latest run.
	 */
	private List<String> run(UpdateServer next, int forced, String button) throws Exception {
		if (server != null) {
			server.stop();
		}
		server = next;
		return Launch.run(server.checkUrl(), forced, button, false);
	}

	private static File apk() {
		return new File(Environment.getExternalStorageDirectory(), "DownFile/kepugame.apk");
	}

	/**
	 * Writes an MD5 string, prefixed with writeUTF's two-byte length, and a partial APK as if a
	 * download had stopped there.
	 */
	private static void sign(String md5, byte[] partial) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(
				new File(RuntimeEnvironment.getApplication().getFilesDir(), "sign.txt")));
		out.writeUTF(md5);
		out.close();
		apk().getParentFile().mkdirs();
		Files.write(apk().toPath(), partial);
	}

	@Test
	public void noUpdateOpensTheGame() throws Exception {
		GameLogic.pay = 0;
		List<String> seen = run("1.0", 0, 0, "更新");
		// With no update the run passes through three screens and shows no dialog.
		assertEquals(Arrays.asList("screen: Start", "screen: UpdateApk", "screen: MainGame"), seen);
		assertNotNull(Start._self.findViewById(R.id.imageView1));
		assertTrue(Start._self.isFinishing());
		assertEquals("kaifa", UpdateApk.platform);
		assertEquals("kepugame.apk", UpdateApk.downloadApkName);
		// The check request carries code 100, os, qudao kaifa and the current version 1.0 as JSON
		// in this key order.
		assertTrue(server.lastRequest, server.lastRequest.matches(
				"\\{\"code\":\"100\",\"os\":\"androin\",\"qudao\":\"kaifa\",\"version\":\"1.0\"\\}"));
		// GameLogic.pay was set to 0 and now reads 1, which is the server's pay value.
		assertEquals(1, GameLogic.pay);
		assertTrue(UpdateApk._self.serverjsonstr.contains("\"md5sign\":\"" + UpdateApk.getFileMD5(offered) + "\""));

		// A newer version with type 0 also reaches the game, and the same version with type 2
		// fetches nothing.
		assertTrue(run("2.0", 0, 0, "更新").contains("screen: MainGame"));
		assertTrue(run("1.0", 2, 0, "更新").contains("screen: MainGame"));
		assertTrue(server.fetches.isEmpty());
	}

	@Test
	public void browserUpdateOpensTheUrlAndExits() throws Exception {
		List<String> seen = run("2.0", 1, 0, "更新");
		assertTrue(seen.contains("dialog: 软件更新: 当前版本:1.0, 发现新版本:2.0, 是否更新?"));
		assertTrue(seen.contains("intent: android.intent.action.VIEW " + server.fileUrl() + " null"));
		assertEquals("exit", seen.get(seen.size() - 1));
	}

	@Test
	public void apkUpdateDownloadsAndInstalls() throws Exception {
		List<String> seen = run("2.0", 2, 0, "更新");
		// Progress is shown in MB to three decimals: 65536 / 1048576 = 0.0625, which is printed as
		// 0.063.
		assertTrue(seen.contains("updatelayout: 我们正在努力的为您更新版本! 请稍等 .(0.063M/0.063M)"));
		assertTrue(seen.contains("toast: 下载成功"));
		assertTrue(seen.contains("intent: android.intent.action.VIEW file://" + apk() + " application/vnd.android.package-archive"));
		assertEquals("exit", seen.get(seen.size() - 1));
		assertArrayEquals(data, Files.readAllBytes(apk().toPath()));
		// A single fetch without RANGE means the whole file arrived in one piece.
		assertEquals(Collections.singletonList(""), server.fetches);

		UpdateServer unsigned = new UpdateServer("2.0", 2, 1, offered);
		// Without md5sign no APK is left, and the run ends in the game.
		unsigned.signs = false;
		seen = run(unsigned, 0, "更新");
		assertEquals("screen: MainGame", seen.get(seen.size() - 1));
		assertFalse(apk().exists());
	}

	@Test
	public void apkDownloadResumesRestartsOrIsSkipped() throws Exception {
		String md5 = UpdateApk.getFileMD5(offered);
		UpdateServer cut = new UpdateServer("2.0", 2, 1, offered);
		// The first fetch withholds its last 1000 bytes, so the download fails, the game opens,
		// and the partial file stays on disk.
		cut.drop = 1000;
		List<String> seen = run(cut, 0, "更新");
		assertEquals("screen: MainGame", seen.get(seen.size() - 1));
		assertTrue(run("2.0", 2, 0, "更新").contains("toast: 下载成功"));
		// The retry resumes after the bytes already on disk: 65536 − 1000 = 64536, requested as
		// bytes=64536-.
		assertEquals(Collections.singletonList("bytes=" + (data.length - 1000) + "-"), server.fetches);
		assertArrayEquals(data, Files.readAllBytes(apk().toPath()));

		// A complete file that matches the MD5 is installed without any fetch.
		seen = run("2.0", 2, 0, "更新");
		assertTrue(seen.contains("toast: 下载成功"));
		assertTrue(server.fetches.isEmpty());

		// An empty MD5 with 5000 bytes on disk leads to a full fetch instead of a resume.
		sign("", new byte[5000]);
		assertTrue(run("2.0", 2, 0, "更新").contains("toast: 下载成功"));
		assertEquals(Collections.singletonList(""), server.fetches);
		assertArrayEquals(data, Files.readAllBytes(apk().toPath()));

		// A matching MD5 with 1000 zero bytes resumes at 1000, but the joined file fails the
		// check: no success toast, the APK is deleted, and the game opens.
		sign(md5, new byte[1000]);
		seen = run("2.0", 2, 0, "更新");
		assertEquals(Collections.singletonList("bytes=1000-"), server.fetches);
		assertFalse(seen.contains("toast: 下载成功"));
		assertEquals("screen: MainGame", seen.get(seen.size() - 1));
		assertFalse(apk().exists());
	}

	@Test
	public void patchDownloadsTheLibraryThenOpensTheGame() throws Exception {
		File library = new File(RuntimeEnvironment.getApplication().getFilesDir(), "libcocos2dcpp.so");
		List<String> seen = run("2.0", 3, 0, "更新");
		assertTrue(seen.contains("dialog: 软件更新: 有更新哟，是否更新？"));
		assertEquals("screen: MainGame", seen.get(seen.size() - 1));
		assertArrayEquals(data, Files.readAllBytes(library.toPath()));

		// With the library already in place, the run goes straight to the game without a dialog or
		// a fetch.
		seen = run("2.0", 3, 0, "更新");
		assertEquals(Arrays.asList("screen: Start", "screen: UpdateApk", "screen: MainGame"), seen);
		assertTrue(server.fetches.isEmpty());
	}

	@Test
	public void cancelOpensTheGameUnlessForced() throws Exception {
		List<String> seen = run("2.0", 2, 0, "取消");
		assertTrue(seen.contains("press: 取消"));
		assertEquals("screen: MainGame", seen.get(seen.size() - 1));

		// A forced update turns cancel into an exit, and this run fetches nothing.
		seen = run("2.0", 2, 1, "取消");
		assertTrue(seen.contains("press: 取消"));
		assertEquals("exit", seen.get(seen.size() - 1));
		assertTrue(server.fetches.isEmpty());
	}

	@Test
	public void noNetworkOrNoAnswerOpensTheGameUnlessForced() throws Exception {
		String alert = "dialog: 提示: 亲！您的网络不稳定,你检查网络连接";
		// Starting and stopping a server yields a URL where nothing listens.
		UpdateServer gone = new UpdateServer("2.0", 2, 1, offered);
		String down = gone.checkUrl();
		gone.stop();
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		// With no active network, an unforced run reaches the game as its third line, and a forced
		// one shows the alert, takes the press and exits.
		shadowOf(network).setActiveNetworkInfo(null);
		assertEquals("screen: MainGame", Launch.run(down, 0, "确定", false).get(2));
		assertEquals(Arrays.asList(alert, "press: 确定", "exit"), Launch.run(down, 1, "确定", false).subList(2, 5));

		shadowOf(network).setActiveNetworkInfo(connected);
		assertTrue(Launch.run(down, 1, "确定", false).contains(alert));
		server = new UpdateServer("2.0", 2, 1, offered);
		// A reply that is not JSON, here the offered file itself, brings the same alert when the
		// update is forced.
		assertTrue(Launch.run(server.fileUrl(), 1, "确定", false).contains(alert));
		assertEquals("screen: MainGame", Launch.run(server.fileUrl(), 0, "确定", false).get(2));

		// The socket accepts connections but never answers; idling the looper 1.5 s into the check
		// must return within five seconds, so the check does not hold up the main thread.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			UpdateApk.checkuri = "http://127.0.0.1:" + silent.getLocalPort() + "/server.php";
			Robolectric.buildActivity(UpdateApk.class).setup().windowFocusChanged(true);
			Thread.sleep(1500);
			long asked = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("the screen waits for the answer", System.currentTimeMillis() - asked < 5000);
		}
		// Waits for the Timer threads left by this run so that they reach no later test.
		Launch.settle();
	}

	@Test
	public void backKeyAsksBeforeExiting() throws Exception {
		server = new UpdateServer("1.0", 0, 1, offered);
		// back presses the back key once on the first screen after Start; cancelling the exit
		// question lets the run go on to the game.
		List<String> seen = Launch.run(server.checkUrl(), 0, "取消", true);
		assertTrue(seen.contains("dialog: 提示: 退出游戏?"));
		assertEquals("screen: MainGame", seen.get(seen.size() - 1));

		seen = Launch.run(server.checkUrl(), 0, "确定", true);
		assertEquals(Arrays.asList("dialog: 提示: 退出游戏?", "press: 确定", "exit"), seen.subList(2, 5));
	}
}
