package com.lanvotix.jarangoyang;

import android.os.AsyncTask;

/**
 * A track-info lookup as the screens hold it while the progress dialog shows: the stream task
 * or one of the tag tasks, which a screen cancels when the dialog is cancelled or the screen
 * goes away. The screens execute it with a stream uri, a file path or an asset's descriptor, so
 * its parameters are plain objects. A cancelled task calls its callback no more.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
}
