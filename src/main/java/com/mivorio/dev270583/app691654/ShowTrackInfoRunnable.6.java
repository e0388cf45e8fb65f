package com.mivorio.dev270583.app691654;

/**
 * Shows dialog 2 straight away with only the item's own title and description, clearing the
 * artist, album, year and stream fields first.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Radio193369	radio;
	
	final AudioItem	item;
	
	ShowTrackInfoRunnable(Radio193369 owningRadio, AudioItem audioItem)
	{
		radio = owningRadio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		radio.resetTrackInfoViews();
        
		radio.prepareTrackInfoDialog();
        
		radio.trackTitle = item.title;            
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
       
		radio.trackDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
        
		radio.showDialog(2);
	}
}
