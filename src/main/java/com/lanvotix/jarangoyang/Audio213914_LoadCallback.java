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
	 * Any other status code has no effect, and lastFailedUrl keeps its previous value.
	 */
	@Override
	public final void onError(String url, int statusCode) {
		
		// Only the status codes -3 and -1 record the failed URL.
		if (statusCode == -3 
			|| statusCode == -1
		){
			activity.lastFailedUrl = url;
		}
	}
}
