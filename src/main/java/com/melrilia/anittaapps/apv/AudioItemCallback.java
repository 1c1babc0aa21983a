package com.melrilia.anittaapps.apv;

/**
 * This class passes the item result on to the activity and keeps
 * the url of failed requests
 */
final class AudioItemCallback implements HtmlLoadTask.ItemListener
{
	final Audio592138 activity;
	final AudioItem item;
	
	AudioItemCallback(final Audio592138 activity,final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onItemLoaded(final StreamMetadata result) 
	{
		activity.handleItemResult(item,result);
	}

	/**
	 * Keep the url for the error codes HtmlLoadTask.ERROR_NOT_STATUS_PAGE and ERROR_CONNECTION
	 */
	@Override
	public final void onItemError(final String url, final int errorCode) 
	{
		// Only these two codes keep the url. Any other code leaves lastHtml unchanged.
		if(errorCode == HtmlLoadTask.ERROR_NOT_STATUS_PAGE || 
		   errorCode == HtmlLoadTask.ERROR_CONNECTION)
		{
			activity.lastHtml = url;
		}		
	}		
}
