package com.lanvotix.jarangoyang;

/**
 * Passes remote metadata results to the given Audio213912 activity.
 */
final class Audio213912TrackMetadataListener implements
		RemoteTrackInfoTask.ItemListener {
	
	private final Audio213912 activity;
	private final AudioItem item;

	
	Audio213912TrackMetadataListener(Audio213912 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onLoaded(DialogResult trackMetadata) {
		activity.showTrackInfoOnUi(item, trackMetadata);
	}

	@Override
	public void onError(String uri, int code) {
		// Only codes NO_STATUS_LINE and NO_ANSWER store the uri; any other code leaves lastFailedUri unchanged.
		if (code == RemoteTrackInfoTask.NO_STATUS_LINE || code == RemoteTrackInfoTask.NO_ANSWER) {
			activity.lastFailedUri = uri;
		}
	}
}
