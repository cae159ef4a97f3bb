package com.lanvotix.jarangoyang;

/**
 * Callback class for loading track metadata.
 */

final class Audio213914_LoadCallback implements RemoteTrackInfoTask.ItemListener {

	final Audio213914 activity;
	final AudioItem item;
	
	Audio213914_LoadCallback(Audio213914 activity, 
		AudioItem item){
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(DialogResult metadata) {
		
		activity.showTrackInfo(item, metadata);
	}
		
	/**
	 * Any other status code has no effect, and lastFailedUri keeps its previous value.
	 */
	@Override
	public final void onError(String url, int statusCode) {
		
		// Only the status codes NO_STATUS_LINE and NO_ANSWER record the failed URL.
		if (statusCode == RemoteTrackInfoTask.NO_STATUS_LINE 
			|| statusCode == RemoteTrackInfoTask.NO_ANSWER
		){
			activity.lastFailedUri = url;
		}
	}
}
