/*
 * Binds rows to the playlist given in the constructor or in setPlaylist. The track at the cursor
 * is marked activated and gets a play sign before its title. Listeners are attached once per view
 * holder and read the holder's adapter position when used, so they follow rows as they are
 * rebound. The long-press menu is built in two passes: the owner's TrackContextListener adds its
 * entries first, then addRowEntries adds cache and playback entries chosen from the track's source
 * and playlist.playerState.
 */
package com.dorretec.lilyalanwalker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist in the given row layout. A tap selects a track; a long press opens the
 * row's menu: the screen's own entries, then the cache and playback entries (groups 11 to 19)
 * that the track and the player's state allow. Each entry's id is the track's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackSelected(int index);
	}

	public interface TrackContextListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.row_title);
			descriptionView = (TextView) itemView.findViewById(R.id.row_description);
		}
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackContextListener contextListener;
	private final int rowLayoutId;
	/**
	 * May be null, in which case getItemCount reports no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener, Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh, since the rows, their count and the current track can all change at
		// once.
		notifyDataSetChanged();
	}

	public Object getItem(int index) {
		// Null for an index outside the list, or when there is no playlist.
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackViewHolder holder = new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getAdapterPosition gives RecyclerView.NO_POSITION, which is -1, while an update
				// is pending; onTrackSelected then gets -1.
				clickListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				int index = holder.getAdapterPosition();
				contextListener.onCreateItemContextMenu(menu, index);
				// Added after the owner's entries, which therefore come first in the menu.
				addRowEntries(menu, index);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// Called only for positions below getItemCount, so playlist is not null here and the item
		// exists.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentTrack(position);
		holder.itemView.setActivated(current);
		// The current row is marked twice: the activated state, for any state-based styling in the
		// row layout, and a leading play sign in the title.
		holder.titleView.setText(current ? "\u25B6 " + item.title : item.title);
		holder.descriptionView.setText(item.description);
	}

	// Downloads for a track that can be cached; play, or pause, resume, stop and rewind for the
	// track the player is on.
	private void addRowEntries(ContextMenu menu, int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// Live sources are never offered downloads, even when isCacheable says yes.
		boolean cacheable = item.isCacheable() && !item.source.isLive();
		if (cacheable) {
			menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, 0, R.string.audio_context_menu_download);
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
		}
		AudioService.PlayerState state = playlist.playerState;
		// The track at the cursor counts as current only while the player is not Stopped, so a
		// stopped player offers play on every row.
		boolean current = playlist.isCurrentTrack(index) && state != AudioService.PlayerState.Stopped;
		// Exactly one of play, resume and pause is added: play for any row that is not current,
		// resume when Paused, and pause for any other running state.
		if (!current) {
			menu.add(14, index, 0, R.string.audio_context_menu_play);
		} else if (state == AudioService.PlayerState.Paused) {
			menu.add(15, index, 0, R.string.audio_context_menu_resume);
		} else {
			menu.add(16, index, 0, R.string.audio_context_menu_pause);
		}
		if (current) {
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
		}
		// Rewind is offered for the current track, and for any cacheable track whether or not it
		// is playing.
		if (current || cacheable) {
			menu.add(18, index, 0, R.string.audio_context_menu_rewind);
		}
		if (cacheable) {
			menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
		}
	}
}
