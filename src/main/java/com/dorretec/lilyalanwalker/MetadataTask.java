package com.dorretec.lilyalanwalker;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs off the main thread; a screen keeps the running one so that it
 * can cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
