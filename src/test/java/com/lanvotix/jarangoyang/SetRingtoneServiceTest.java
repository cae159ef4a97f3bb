/*
 * Runs SetRingtoneService's onHandleIntent directly and collects its local broadcasts, then checks
 * what it left behind: the RINGTONE_SET or ERROR action, the last insert the shadow content
 * resolver recorded, the copied file on public external storage, and the system default for the
 * ringtone type. Each test builds its item and folder as the screen's intent would carry them. The
 * insert-id setting makes the URI that ends up as the default predictable.
 */
package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** An asset of src/main/assets: the playlist folder ("" for the top) and the track's file. */
	private static final String FOLDER = "Audio213912";
	private static final String SOUND = "tone_low.wav";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();

	/**
	 * Robolectric's media store follows scoped storage and refuses the _data column that the
	 * app's legacy storage (target SDK 28) writes; without it the resolver records the rows.
	 */
	@Before
	public void legacyMediaStore() {
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
	}

	/** Starts the service with the intent Audio213912.setRingtoneOrSound sends, and collects its broadcasts. */
	private void setSound(AudioItem item, String folder, int ringtoneType) {
		// Hears only the service's two answers, with the default category allowed through.
		IntentFilter ringtoneFilter = new IntentFilter("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET");
		ringtoneFilter.addAction("com.lanvotix.jarangoyang.SetRingtoneService.ERROR");
		ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, ringtoneFilter);
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		// create() starts no work, so onHandleIntent runs once, synchronously on the test thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Delivers the broadcasts LocalBroadcastManager queued on the main looper before the
		// receiver is removed.
		shadowOf(Looper.getMainLooper()).idle();
		// received outlives the receiver, so it keeps answers across calls within one test.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	private String lastAction() {
		return received.get(received.size() - 1).getAction();
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads 4 KB at a time until read returns -1, then closes the stream.
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** The copied file of the last media store row, checked against the type's folder, flag, title and sound. */
	private void assertStored(String directory, String flag, String title, byte[] sound) throws Exception {
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
		// The last insert is the one this test's call made.
		ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
		// The DATA column holds the copy's absolute path; its parent must be the type's public
		// directory.
		File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Environment.getExternalStoragePublicDirectory(directory), copy.getParentFile());
		assertTrue(values.getAsBoolean(flag));
		assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
		assertArrayEquals(sound, read(new FileInputStream(copy)));
	}

	@Test
	public void eachTypeGetsTheCopiedAssetAsItsDefault() throws Exception {
		// With FOLDER empty the asset would sit at the top level; here it reads
		// Audio213912/tone_low.wav.
		byte[] sound = read(context.getAssets().open(FOLDER.isEmpty() ? SOUND : FOLDER + "/" + SOUND));
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		for (int i = 0; i < types.length; i++) {
			// The media store hands out row id 10 * type + 1 for this sound.
			shadowOf(context.getContentResolver()).setNextDatabaseIdForInserts(10 * types[i]);
			// A distinct title per pass, Mid 0 to Mid 2, ties each insert to its type.
			setSound(new AudioItem(SOUND, "Mid " + i, "A tone", AudioItem.Source.ASSET), FOLDER, types[i]);

			assertEquals("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET", lastAction());
			// TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4 give rows 11, 21 and 41 of the
			// external audio table.
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 10 * types[i] + 1),
					RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
			assertStored(directories[i], flags[i], "Mid " + i, sound);
		}
	}

	@Test
	public void unreadableSoundEndsInErrorAndKeepsTheDefault() {
		// A preset default that must survive the failed attempt.
		Uri before = Uri.parse("content://media/internal/audio/media/7");
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, before);

		setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), FOLDER, RingtoneManager.TYPE_NOTIFICATION);

		assertEquals("com.lanvotix.jarangoyang.SetRingtoneService.ERROR", lastAction());
		// The ERROR is the only broadcast here, and its message names the missing asset.
		assertTrue(received.get(0).getStringExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE").contains("missing.wav"));
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
		// No media store row was inserted for the unreadable sound.
		assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
	}

	@Test
	public void fileTrackIsCopiedFromItsPathWhateverTheFolder() throws Exception {
		File file = new File(context.getFilesDir(), "downloaded.wav");
		byte[] sound = {1, 2, 3, 4};
		FileOutputStream out = new FileOutputStream(file);
		out.write(sound);
		out.close();

		// A FILE item carries an absolute path, and the folder passed along does not change where
		// the sound is read from.
		setSound(new AudioItem(file.getAbsolutePath(), "Downloaded", "", AudioItem.Source.FILE), "Audio213912", RingtoneManager.TYPE_ALARM);

		assertEquals("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET", lastAction());
		assertStored(Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, "Downloaded", sound);
	}
}
