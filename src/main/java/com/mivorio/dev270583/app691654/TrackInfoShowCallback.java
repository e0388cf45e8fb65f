/*
 * Once remote track info arrives, closes dialog 3, stops the refresh animation, copies the track's
 * title, artist, album, year and description into the radio's fields, then shows dialog 2.
 */
package com.mivorio.dev270583.app691654;

final class TrackInfoShowCallback implements RemoteTrackInfoTask.OnLoadListener
{
	final Radio193369	radio;
	
	final AudioItem	item;
	
	TrackInfoShowCallback(Radio193369 owningRadio, AudioItem audioItem)
	{
		radio = owningRadio;
		item = audioItem;
	}

	@Override
	public final void onLoad(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		
		radio.stopRefreshAnimation();
				
		radio.trackTitle = item.title;            

		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null)
		{
		    radio.trackArtist = trackInfo.artist;
		    radio.trackAlbum = trackInfo.album;
		    radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
