package com.dorretec.lilyalanwalker;

/**
 * Metadata callback for one stream item. On success it shows that item's track info.
 */
final class StreamItemCallback implements StreamMetadataTask.ItemCallback {

	final Audio514954 audio;
	final AudioItem item;

	StreamItemCallback(Audio514954 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
	{
		audio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		// Codes -1 and -3 record the URL as bad. -2, 0 and any other code are ignored.
		case -3: 
		case -1: 
			audio.lastBadUrl = s;
			// fall through

		case -2: 
		case -0: 
		default:
			return;
		}
	}
}
