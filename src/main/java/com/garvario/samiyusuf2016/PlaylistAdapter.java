/*
 * Adapts a Playlist to a list view: each row is inflated from the layout id given at construction
 * and shows its track's title and subtitle. The current index is reread in every getView, so a
 * change of current track shows only after notifyDataSetChanged.
 */
package com.garvario.samiyusuf2016;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The screens' track list: one row per playlist track, from the screen's row layout, showing its
 * title and subtitle; the current track's title is bold.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist shows as an empty list, so no rows are requested from getView.
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public Object getItem(int position) {
		return (playlist == null) ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in place, and the typeface is set on every call so that a
		// reused bold row does not stay bold.
		View row = (convertView != null) ? convertView : inflater.inflate(rowLayoutId, parent, false);
		AudioItem item = playlist.getItem(position);
		TextView title = (TextView) row.findViewById(R.id.playlist_row_title);
		title.setText(item.getTitle());
		title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) row.findViewById(R.id.playlist_row_subtitle)).setText(item.getSubtitle());
		return row;
	}
}
