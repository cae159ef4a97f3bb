package com.lanvotix.jarangoyang;

/**
 * Passes the result of a metadata fetch for one AudioItem back to the Audio213916 it was created
 * for.
 */
final class MetadataLoadCallback implements RemoteTrackInfoTask.ItemListener
{
	final Audio213916 audio;
	final AudioItem item;
	
	MetadataLoadCallback(final Audio213916 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Hands the newly fetched metadata for this item over to the activity.
	 */
	@Override
	public final void onLoaded(final DialogResult metadata) 
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only these two codes keep the uri; any other failure leaves lastFailedUri
		// unchanged.
		if ((code == RemoteTrackInfoTask.NO_STATUS_LINE) || (code == RemoteTrackInfoTask.NO_ANSWER))
		{
			// Keep the uri for these error codes.
			audio.lastFailedUri = uri;
		}
	}

}
