/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras and picks the public folder and media-store flag for the type. It then
 * copies the sound through copy, replaces its media-store row and sets the default. Each failure
 * goes out through broadcastError and ends the call before the next step.
 */
package com.lanvotix.jarangoyang;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track's sound the default ringtone, notification sound or alarm sound: the sound is
 * copied to the shared folder for that type, added to the media store with that type's flag and
 * set with RingtoneManager. The outcome is a local RINGTONE_SET or ERROR broadcast; after an
 * error no default has changed.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * The type is a RingtoneManager type; a non-empty folder is the asset folder of the playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_FOLDER");
		// A missing type extra means TYPE_RINGTONE, and any value other than notification or alarm
		// also takes the ringtone folder and flag below.
		int type = intent.getIntExtra("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory;
		String flag;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.Media.IS_RINGTONE;
				break;
		}
		// Only an asset gets the folder prefix. Folder "Audio213910" with uri "tone_mid.wav" gives
		// "Audio213910/tone_mid.wav"; a file item's uri is used as its path as it stands.
		String path = item.uri;
		if (item.isAsset() && !TextUtils.isEmpty(folder))
			path = folder + "/" + item.uri;
		// Only the last name of the path is kept, so two sounds with the same file name end on the
		// same target file.
		File target = new File(Environment.getExternalStoragePublicDirectory(directory), new File(path).getName());
		try {
			// An asset or file that cannot be opened throws IOException here, before copy runs,
			// and is reported the same way as a failed copy.
			copy(item.isAsset() ? getAssets().open(path) : new FileInputStream(path), target);
		} catch (IOException e) {
			broadcastError("Could not copy " + path + ": " + e.getMessage());
			return;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(flag, true);
		// A sound set before under the same name has its row replaced.
		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
		// A null uri is the only insert failure this code checks.
		Uri ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (ringtoneUri == null) {
			broadcastError("Could not add " + target.getAbsolutePath() + " to the media store");
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);

		Intent broadcast = new Intent("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET");
		// Every category of the intent must be in a receiver's filter, so a receiver has to list
		// CATEGORY_DEFAULT to get this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Closes the source in any case; the target folder is made when missing.
	 */
	private static void copy(InputStream in, File target) throws IOException {
		try {
			// The mkdirs result is not checked. A folder that could not be made shows up as the
			// FileOutputStream's IOException.
			target.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read gives -1 only at the end. Writing just count bytes keeps a short last chunk
				// from adding stale bytes from the buffer.
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				// The nested finally blocks close the output first and then the input, even when a
				// read, write or close throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private void broadcastError(String message) {
		Intent intent = new Intent("com.lanvotix.jarangoyang.SetRingtoneService.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
