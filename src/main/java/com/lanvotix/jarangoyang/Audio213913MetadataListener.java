package com.lanvotix.jarangoyang;

/**
 * Passes remote metadata results to the given Audio213913 activity.
 */
final class Audio213913MetadataListener implements
		RemoteTrackInfoTask.ItemListener {
	
	private final Audio213913 activity;
	private final AudioItem item;

	
	Audio213913MetadataListener(Audio213913 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onLoaded(DialogResult trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public void onError(String html, int http_code) {
		// Only codes -3 and -1 store the html; any other code leaves lastErrorHtml unchanged.
		if (http_code == -3 || http_code == -1) {
			activity.lastErrorHtml = html;
		}
	}
}
