/*
 * Passes an HtmlLoadTask's result for one item to its Audio592139 screen: loaded metadata goes to
 * showTrackInfo, and some errors store the url in lastErrorHtml.
 */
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
	public final void onItemError(String url, int errorCode) {
		// Only ERROR_CONNECTION and ERROR_NOT_STATUS_PAGE keep the url. Other error codes are
		// ignored.
		if (errorCode == HtmlLoadTask.ERROR_NOT_STATUS_PAGE || errorCode == HtmlLoadTask.ERROR_CONNECTION)
			owner.lastErrorHtml = url;
	}
}
