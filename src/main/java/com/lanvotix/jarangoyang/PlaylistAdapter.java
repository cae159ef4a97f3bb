/*
 * Binds each track of a Playlist to a row inflated from the given layout, with its title, its
 * description and, on the selected track, a playing or paused label. Taps and context menus go
 * with the row's adapter position to the listeners given at construction. setPlaylist swaps the
 * list and redraws every row, and a null playlist shows no rows.
 */
package com.lanvotix.jarangoyang;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist a row per track: its title, its description and, on the selected track,
 * whether it plays. A tap and a long-press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnTrackSelectListener {
		void onItemClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (TextView) row.findViewById(R.id.row_state);
		}
	}

	private final Context context;
	private final OnTrackSelectListener selectListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; getItemCount and getItem treat that as an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectListener selectListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.selectListener = selectListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are attached once per holder and read the position when the event happens, so
		// a recycled row reports its current position.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition() is RecyclerView.NO_POSITION (-1) while a row is being
				// removed or the data has just changed, and that value reaches the listener as is.
				selectListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Called only for positions below getItemCount(), so the playlist is not null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// 0 means no label; any other value is a string resource id.
		int state = 0;
		if (playlist.isCurrentIndex(position) && playlist.playerState != null) {
			switch (playlist.playerState) {
			// Preparing and Playing share the playing label; any other state, such as Stopped,
			// shows none.
			case Preparing:
			case Playing:
				state = R.string.row_playing;
				break;
			case Paused:
				state = R.string.row_paused;
				break;
			default:
				break;
			}
		}
		// Set on every bind, because a recycled holder may still show the label of the track it
		// showed before.
		holder.state.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
		if (state != 0)
			holder.state.setText(state);
	}
}
