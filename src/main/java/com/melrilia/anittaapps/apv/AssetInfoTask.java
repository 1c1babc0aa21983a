/*
 * Reads the tags of an audio asset on the background side of a LoadTask through
 * MediaMetadataRetriever and StreamInfoTask.readTags, then hands the TrackInfo, or null on
 * failure, to the listener.
 */
package com.melrilia.anittaapps.apv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used, and try-with-resources closes it.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // The listener still runs and gets null.
            return null;
        } finally {
            // Releases the retriever on every path.
            StreamInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
