/*
 * Links a stream status lookup to the screen: a result is shown as the item's track info, and some
 * failures record the URL in the screen's lastBadUrl.
 */
package com.dorretec.lilyalanwalker;

/**
 * Metadata callback for one stream item. On success it shows that item's track info.
 */
final class StreamItemCallback implements StreamMetadataTask.ItemCallback {

	final Audio514954 audio;
	final AudioItem item;

	StreamItemCallback(Audio514954 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * onPostExecute calls this after a failure too, then with ShoutcastInfo.empty(), so the shown
	 * track info is refreshed either way.
	 */
	@Override
	public final void onInfoReceived(ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		// No answer and no status page record the URL as bad. Any other code is ignored.
		case StreamMetadataTask.ERROR_NO_STATUS: 
		case StreamMetadataTask.ERROR_NO_ANSWER: 
			audio.lastBadUrl = url;
			// fall through

		case StreamMetadataTask.ERROR_CANCELLED: 
		case 0: 
		default:
			return;
		}
	}
}
