package com.melrilia.anittaapps.apv;

/**
 * This class passes the item result on to the activity and keeps
 * the error text of failed requests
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
	 * Keep the error text for the error codes -3 and -1
	 */
	@Override
	public final void onItemError(final String url, final int errorCode) 
	{
		// Only these two codes keep the error text. Any other code leaves lastHtml unchanged.
		if(errorCode == -3 || 
		   errorCode == -1)
		{
			activity.lastHtml = url;
		}		
	}		
}
