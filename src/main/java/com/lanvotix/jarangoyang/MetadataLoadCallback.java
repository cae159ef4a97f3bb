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
	public final void onError(String unfilteredHtml, int statusCode)
	{
		// Only these two codes keep the raw response text; any other failure leaves lastBadHtml
		// unchanged.
		if ((statusCode == -3) || (statusCode == -1))
		{
			// Keep the raw response text for these error codes.
			audio.lastBadHtml = unfilteredHtml;
		}
	}

}
