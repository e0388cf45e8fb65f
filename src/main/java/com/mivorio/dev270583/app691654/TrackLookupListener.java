/*
 * Passes StreamMetadataTask results to a Radio193369: a successful lookup goes to showTrackInfo
 * together with its item.
 */
package com.mivorio.dev270583.app691654;

final class TrackLookupListener implements StreamMetadataTask.OnLoadListener
{
	final Radio193369	radio;
	final AudioItem 	item;
	
	TrackLookupListener(Radio193369 owningRadio, AudioItem itemToLookup)
	{
		radio = owningRadio;
		item = itemToLookup;
	}

	@Override
	public final void onLoad(ShoutcastInfo result)
	{
	    radio.showTrackInfo(item, result);
	}

	public final void onLookupError(String description, int responseCode)
	{
		// Only codes -3 and -1 keep the description in lastBadHtml; other codes are ignored.
		switch (responseCode)
		{
		    case -3:
		    case -1:
		    {
		    	radio.lastBadHtml = description;
		        break;
		    }
		}
	}
}
