/*
 * Feeds an asset's byte range to the retriever in place of a path; the rest of the lookup is
 * FileTrackInfoTask's.
 */
package com.lanvotix.jarangoyang;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track like FileTrackInfoTask, executed with the descriptor the
 * screen opened; the task closes it once the retriever has it.
 */
public class AssetTrackInfoTask extends FileTrackInfoTask {

	public AssetTrackInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, Object source) {
		AssetFileDescriptor afd = (AssetFileDescriptor)source;
		try {
			// The offset and length select the asset's span inside the packaged file the
			// descriptor points into. The finally closes the descriptor even when setDataSource
			// throws.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
