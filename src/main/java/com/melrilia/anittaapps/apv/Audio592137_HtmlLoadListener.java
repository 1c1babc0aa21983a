package com.melrilia.anittaapps.apv;

final class Audio592137_HtmlLoadListener implements HtmlLoadTask.ItemListener {
    final Audio592137      this$0;
    final AudioItem        val$item;

    Audio592137_HtmlLoadListener(Audio592137 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    // Callback received when the item info has been loaded.
    @Override
    public final void onItemLoaded(StreamMetadata itemInfo) {
        this$0.showTrackInfo(val$item, itemInfo);
    }

    @Override
    public final void onItemError(String s, int i) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Any other code is dropped.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
