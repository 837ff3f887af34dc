/*
 * Turns a Shoutcast status page body into listener counts, stream status, bitrate and song title.
 * parse builds a fresh instance, or gives null for a body that is no status line, while empty()
 * hands out one shared instance whose numbers are zero and whose title is empty.
 */
package com.dorretec.lilyalanwalker;

/**
 * Status of a Shoutcast server, as its /7.html page gives it: "current listeners,stream
 * status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfo {

	/**
	 * Created once and returned by every call to empty().
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	// stream status: 1 while the server has a source, else 0
	public int online;
	public int currentListeners;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses the page's body, with or without its html tags; null when it is no status line.
	 * The song title may hold commas of its own.
	 */
	public static ShoutcastInfo parse(String page) {
		// Tags are stripped first, so a page wrapped in html still starts with the listener count.
		// The limit of 7 keeps any commas of the title in the last field: "3,1,5,100,2,128,A, B"
		// gives seven fields, the last being "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Six numbers are the least a status line can hold; a missing title is allowed and becomes
		// empty.
		if (fields.length < 6) {
			return null;
		}
		try {
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields.length > 6 ? fields[6].trim() : "";
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
