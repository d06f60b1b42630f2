/*
 * Registers with Robolectric's ShadowMediaPlayer a duration for every raw resource, keyed by its
 * android.resource URI, so players built from those sounds report real lengths and loop on time.
 * setUp must run before the activity creates its players, and lengthMs supplies each duration from
 * the WAV header.
 */
package com.prilelia.pratyangirachants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.Context;

/** The host's part shared by the start and the tests: each raw sound's length, read from its WAV header. */
public class Host {
	public static void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (Field f : R.raw.class.getFields()) {
			int id = f.getInt(null);
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
					new ShadowMediaPlayer.MediaInfo(lengthMs(context, id), 0));
		}
	}

	/** Milliseconds of a PCM WAV: its data size over its byte rate. */
	static int lengthMs(Context context, int id) throws IOException {
		try (InputStream in = context.getResources().openRawResource(id)) {
			byte[] header = new byte[44];
			new DataInputStream(in).readFully(header);
			// Bytes 40–43 of the 44-byte header hold the data size and bytes 28–31 the byte rate,
			// so 176400 bytes at 88200 bytes/s gives 176400*1000/88200 = 2000 ms; the long math
			// keeps the fractional second.
			return (int) (littleEndian(header, 40) * 1000L / littleEndian(header, 28));
		}
	}

	private static long littleEndian(byte[] b, int at) {
		return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
	}
}
