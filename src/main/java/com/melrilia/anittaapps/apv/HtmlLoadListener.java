package com.melrilia.anittaapps.apv;

/**
 * Receives the stream metadata of an audio item, or an error while loading it.
 */
final class HtmlLoadListener implements HtmlLoadTask.ItemListener
{
	private final Audio592135 owner;
	private final AudioItem item;


	HtmlLoadListener(Audio592135 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(StreamMetadata metadata)
	{
		// Forwards the item bound at construction together with the metadata.
		owner.onStreamMetadataLoaded(item, metadata);
	}

	@Override
	public final void onItemError(String url, int errorCode)
	{
		// Any other error code leaves lastBadHtml unchanged.
		if ((errorCode == HtmlLoadTask.ERROR_NOT_STATUS_PAGE) || (errorCode == HtmlLoadTask.ERROR_CONNECTION))
		{
			// Remember the URL for these error codes.
			owner.lastBadHtml = url;
		}
	}
}
