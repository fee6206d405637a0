package com.midavel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.midavel.android.auth.SocialNetworksAuthorization;
import com.midavel.portal.PortalServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the stand-in portal, launches the app on Robolectric, prints the screen and
 * writes target/start-0.png; then runs the user's steps (-Dsteps="step;step...", see
 * AppHarness.step; {portal} stands for the portal's address; "screen" prints the screen there),
 * prints the screen again, writes target/start-N.png and the portal's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.midavel.android.appirater") // the rater reads the device's clock, which days:N advances
public class Start {
	@Test
	public void start() throws Exception {
		// -Dport and -Dhttps are optional: Integer.getInteger falls back to 0, and
		// Boolean.getBoolean is false when the property is absent.
		PortalServer portal = AppHarness.portal(Integer.getInteger("port", 0), Boolean.getBoolean("https")).file("report.pdf", "%PDF-1.4 report".getBytes());
		System.out.println("portal " + portal.url() + ", users " + AppHarness.LOGIN + ", captcha, otp; password " + AppHarness.PASSWORD);
		try {
			ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the host plays the app's sounds
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device: downloads can be stored
			AppHarness.deviceMedia();
			AppHarness.launch();
			SocialNetworksAuthorization.BASE_URL_NETWORKS = portal.url() + "/socservauth.php";
			show(0);
			String steps = System.getProperty("steps", "");
			int shown = 0;
			// The isEmpty check matters because "".split(";") gives [""], which would run one
			// empty step.
			for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
				System.out.println("step " + step);
				if (step.equals("screen"))
					show(++shown);
				else
					AppHarness.step(typed(step, portal));
			}
			// The closing screen is written only when steps were given, so a bare run leaves just
			// start-0.
			if (!steps.isEmpty())
				show(++shown);
		} finally {
			// This is in finally so the portal log is printed even when a step throws.
			portal.log().forEach(line -> System.out.println("portal log: " + line));
			portal.stop();
		}
	}

	/** The step with {portal}, and {captcha} and {otp} as the user reads them: the last captcha image's word, the OTP user's code. */
	private static String typed(String step, PortalServer portal) {
		// This is the last log line carrying captcha_sid, or "" when no captcha was fetched.
		String captcha = portal.log().stream().filter(line -> line.contains("captcha_sid=")).reduce((first, last) -> last).orElse("");
		// captchaWord and otpCode are called only when the step holds that placeholder.
		return step.replace("{portal}", portal.url())
				.replace("{captcha}", step.contains("{captcha}") ? portal.captchaWord(captcha.replaceAll(".*captcha_sid=(\\w+).*", "$1")) : "")
				.replace("{otp}", step.contains("{otp}") ? portal.otpCode("otp") : "");
	}

	private static void show(int n) throws Exception {
		System.out.println("--- screen " + n + " (target/start-" + n + ".png)");
		AppHarness.screen().forEach(System.out::println);
		Application app = RuntimeEnvironment.getApplication();
		for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("notification: " + shadowOf(posted).getContentTitle() + " / " + shadowOf(posted).getContentText());
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		for (int i = 0; i < downloads.getRequestCount(); i++)
			System.out.println("download: " + shadowOf(downloads.getRequest(i)).getUri() + " to " + shadowOf(downloads.getRequest(i)).getDestination());
		// This drains the started activities, so each one is printed in only one screen.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
			System.out.println("started: " + started + (started.getData() == null ? "" : " " + started.getDataString()));
		AppHarness.png(new File("target/start-" + n + ".png"));
	}
}
