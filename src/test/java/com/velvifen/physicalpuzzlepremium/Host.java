package com.velvifen.physicalpuzzlepremium;

import android.content.Context;
import android.os.Environment;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

/** Sets Robolectric's host up like a device; used by the start (RunApp) and the tests. */
public final class Host {
	private Host() {
	}

	public static void setUp(Context context) throws Exception {
		// Robolectric's MediaPlayer plays only media it has been told about. Each track lasts an hour
		// here: its looping of a track that ends floods the main looper with playback events.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// As on a device, <data dir>/data/<package> is the app's own data folder. surefire points
		// ANDROID_DATA into target/, so that no run writes under the machine's /data.
		File dataDir = Environment.getDataDirectory();
		if (dataDir.getAbsolutePath().equals("/data")) throw new IllegalStateException("ANDROID_DATA is not set");
		File link = new File(dataDir, "data/" + context.getPackageName());
		link.getParentFile().mkdirs();
		Files.deleteIfExists(link.toPath());
		Files.createSymbolicLink(link.toPath(), new File(context.getApplicationInfo().dataDir).toPath());
	}
}
