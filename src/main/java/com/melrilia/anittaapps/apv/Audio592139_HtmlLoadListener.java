package com.melrilia.anittaapps.apv;

final class Audio592139_HtmlLoadListener implements HtmlLoadTask.ItemListener {
	final AudioItem item;

	final Audio592139 owner;

	Audio592139_HtmlLoadListener(Audio592139 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(StreamMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onItemError(String stack, int command) {
		// Only commands -1 and -3 keep the error text. Other commands are ignored.
		if (command == -3 || command == -1)
			owner.lastErrorHtml = stack;
	}
}
