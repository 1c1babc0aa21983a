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
        // Only ERROR_NOT_STATUS_PAGE and ERROR_CONNECTION keep the url in lastBadHtml. Any other
        // code is dropped.
        if (errorCode == HtmlLoadTask.ERROR_NOT_STATUS_PAGE || errorCode == HtmlLoadTask.ERROR_CONNECTION) {
            owner.lastBadHtml = url;
        }
    }
}
