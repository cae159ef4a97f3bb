package com.lanvotix.jarangoyang;

/**
 * Only a title-level callback: metadata goes straight to the outer activity, and errors only
 * record the failed uri.
 */
final class TrackMetadataListener implements RemoteTrackInfoTask.ItemListener {
	
	final AudioItem item;
	final Audio213915 outer;
	
	TrackMetadataListener(final Audio213915 outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public void onLoaded(final DialogResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public void onError(final String uri, final int code) {
    	// Only codes NO_STATUS_LINE and NO_ANSWER keep the uri, and other codes are ignored.
    	switch (code) {
    		case RemoteTrackInfoTask.NO_STATUS_LINE:
    		case RemoteTrackInfoTask.NO_ANSWER:
    			outer.lastFailedUri = uri;
	    	default:
	    		break;
	    }
	}

}
