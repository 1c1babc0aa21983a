package com.melrilia.anittaapps.apv;

final class Audio592137_HtmlLoadListener implements HtmlLoadTask.ItemListener {
    final Audio592137      owner;
    final AudioItem        item;

    Audio592137_HtmlLoadListener(Audio592137 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Callback received when the item info has been loaded.
    @Override
    public final void onItemLoaded(StreamMetadata itemInfo) {
        owner.showTrackInfo(item, itemInfo);
    }

    @Override
    public final void onItemError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Any other code is dropped.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
