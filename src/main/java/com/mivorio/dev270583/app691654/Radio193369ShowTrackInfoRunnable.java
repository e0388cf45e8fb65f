/*
 * Runnable that shows one item with no lookup result. It closes dialog 3 and stops the refresh
 * animation first. It then writes the radio's track fields, resets scrollY to 0 and sets
 * showingTrackInfo, so every value is in place before showDialog(2) runs last.
 */
package com.mivorio.dev270583.app691654;

/**
 * Shows dialog 2 straight away with only the item's own title and description, clearing the
 * artist, album, year and stream fields first.
 */
final class Radio193369ShowTrackInfoRunnable implements Runnable
{
	final Radio193369	radio;
	
	final AudioItem	item;
	
	Radio193369ShowTrackInfoRunnable(Radio193369 owningRadio, AudioItem audioItem)
	{
		radio = owningRadio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		radio.stopRefreshAnimation();
        
		radio.trackTitle = item.title;            
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
       
		radio.trackDescription = item.description;
		radio.scrollY = 0;
		radio.showingTrackInfo = true;
        
		radio.showDialog(2);
	}
}
