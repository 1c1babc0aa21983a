package com.melrilia.anittaapps.apv;

import android.os.AsyncTask;

/**
 * A lookup of a track's information in the background; the screens keep the running one so
 * that they can cancel it.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
