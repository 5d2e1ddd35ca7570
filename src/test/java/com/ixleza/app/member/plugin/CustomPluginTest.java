/*
 * Robolectric tests that launch the real activity, take the plugin that its PluginManager built,
 * and drive each action through execute with a callback that keeps the answer. The download tests
 * serve random bytes from a local HTTP server, set the app's and the archive's signatures in the
 * shadow package manager, then pump the main looper until an answer arrives or ten seconds pass.
 * Each test gets a fresh activity from launch, and stopServer shuts a server down only when a
 * download test started one.
 */
package com.ixleza.app.member.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.ixleza.app.member.MainActivity;
import com.ixleza.app.member.R;
import com.ixleza.app.member.constants.Constants;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Each action, called on the plugin that the app's own PluginManager created from config.xml. */
@RunWith(RobolectricTestRunner.class)
public class CustomPluginTest {
	/** Keeps what the plugin answers. */
	static class Answer extends CallbackContext {
		/**
		 * Stays null until the plugin answers, and stays null for an action that sends nothing, as
		 * the dowloadqrcode test expects.
		 */
		PluginResult result;

		Answer(CordovaWebView webView) {
			super("test", webView);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			// Overriding this keeps the result here instead of sending it to the page; a later
			// result replaces an earlier one.
			result = pluginResult;
		}
	}

	MainActivity activity;
	SystemWebView webView;
	CordovaPlugin plugin;
	HttpServer server;
	byte[] served = new byte[3000];

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The cast fails setup if the view with this id is not a SystemWebView.
		webView = (SystemWebView) activity.findViewById(100);
		plugin = webView.getCordovaWebView().getPluginManager().getPlugin("CustomPlugin");
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	Answer call(String action, boolean returned, Object... args) throws Exception {
		Answer answer = new Answer(webView.getCordovaWebView());
		// The varargs become a JSON array, so call("downloadFile", true, url) passes [url], and
		// execute's return must match returned.
		assertEquals(returned, plugin.execute(action, new JSONArray(args), answer));
		return answer;
	}

	static void assertAnswer(PluginResult.Status status, String message, Answer answer) {
		// The status getter returns an int, so the enum is compared by its ordinal.
		assertEquals(status.ordinal(), answer.result.getStatus());
		assertEquals(message, answer.result.getStrMessage());
	}

	@Test
	public void startCreatesThePluginAndTagsTheUserAgent() {
		assertTrue(plugin instanceof CustomPlugin);
		// The tag is expected after a space at the very end of the user agent.
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" " + Constants.WEBVERSION));
	}

	@Test
	public void versionsComeFromTheManifest() throws Exception {
		assertAnswer(PluginResult.Status.OK, "0.0.1", call("versionName", true));
		Answer code = call("versionCode", true);
		assertEquals(PluginResult.Status.OK.ordinal(), code.result.getStatus());
		// An integer result's message is its text form, so version code 1 reads as "1".
		assertEquals("1", code.result.getMessage());
	}

	@Test
	public void unknownActionIsAnError() throws Exception {
		assertAnswer(PluginResult.Status.ERROR, "插件调用失败", call("unknown", false));
	}

	@Test
	public void isNetworkFollowsTheActiveNetwork() throws Exception {
		assertAnswer(PluginResult.Status.OK, "上网成功", call("isNetwork", true));
		// With no active network the same action must now fail and return false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertAnswer(PluginResult.Status.ERROR, "网络连接失败", call("isNetwork", false));
	}

	@Test
	public void dowloadqrcodeIsAccepted() throws Exception {
		assertNull(call("dowloadqrcode", true, "code").result);
	}

	@Test
	public void downloadSignedLikeTheAppIsInstalled() throws Exception {
		Answer answer = download(200, "0a0b", "0a0b");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("dialog", activity.getResources().getResourceEntryName(R.style.dialog));
		assertFalse(dialog.isShowing());
		// Progress is expected at 100 once the whole body has arrived.
		assertEquals(100, dialog.getProgress());
		assertArrayEquals(served, Files.readAllBytes(apk().toPath()));
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk()), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertAnswer(PluginResult.Status.OK, "下载成功", answer);
	}

	@Test
	public void downloadSignedByAnotherIsDeleted() throws Exception {
		Answer answer = download(200, "0a0b", "0c0d");
		assertFalse(apk().exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertAnswer(PluginResult.Status.ERROR, "下载失败", answer);
	}

	@Test
	public void downloadThatIsNotFoundFails() throws Exception {
		Answer answer = download(404, "0a0b", "0a0b");
		// The dialog is expected to close on failure as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertAnswer(PluginResult.Status.ERROR, "下载失败", answer);
	}

	/** In the app's private storage, where no other app can replace it after the signer check. */
	File apk() {
		return new File(activity.getFilesDir(), "iroad/example.apk");
	}

	/** Serves the archive with the given status, signs the app and the archive, and waits for the answer. */
	Answer download(int status, String ownSigner, String archiveSigner) throws Exception {
		// The fixed seed gives the same 3000 bytes on every run, which are later compared byte for
		// byte with the saved file.
		new java.util.Random(7).nextBytes(served);
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/example.apk", exchange -> {
			// The body is sent even with 404, so a failure must come from the status, not from an
			// empty response.
			exchange.sendResponseHeaders(status, served.length);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		server.start();
		// Equal hex strings make equal signatures; passing "0a0b" twice makes the archive match
		// the installed app.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signatures = new Signature[] {new Signature(ownSigner)};
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] {new Signature(archiveSigner)};
		// The archive info is registered for the exact path of apk(), so a signer lookup on any
		// other path would not find it.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk().getAbsolutePath(), archive);

		Answer answer = call("downloadFile", true,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/example.apk");
		// The dialog is still showing when execute returns, so the download goes on after the
		// call.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		long deadline = System.currentTimeMillis() + 10000;
		while (answer.result == null && System.currentTimeMillis() < deadline) {
			// Idling runs tasks posted to the main thread, and the short sleep leaves time for the
			// download to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails the test if no answer came within the 10000 ms deadline.
		assertNotNull(answer.result);
		return answer;
	}
}
