package com.melrilia.anittaapps.apv;

final class Audio592137_ShowTrackInfoTask implements Runnable {
    final Audio592137      this$0;
    final AudioItem        val$item;

    Audio592137_ShowTrackInfoTask(Audio592137 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    // Shows the track info dialog without artist, album and year
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        // Unlike the listener path, the dialog is reset here before the fields are set. The
        // listener resets it after updateTrackInfoFields.
        this$0.resetTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        // Artist, album and year are always blank on this path.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
