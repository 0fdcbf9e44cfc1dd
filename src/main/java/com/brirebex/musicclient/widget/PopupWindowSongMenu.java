/*
 * Shows a bottom popup that lists the user's saved song menus so the current track can be added to
 * one of them. A footer row opens a second popup for creating a new menu. The constructor loads
 * every menu from the database once, into a list it shares with the adapter. show() records the
 * track; a tap on a menu row, or the create flow, then calls saveToSongmenu, which skips
 * duplicates and inserts a song row under the chosen menu key. Dismissing the list popup hides the
 * shader view passed in.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupWindowSongMenu implements OnClickListener,
		OnDismissListener {
	private Context context;

	/**
	 * The caller owns this overlay view; this class only hides it, in onDismiss.
	 */
	private View view_shader;
	private View view;
	private PopupWindow pop;
	private TextView tv_cancel;
	private ListView listview;
	/**
	 * The adapter is given this same list instance, so adding a menu here and then calling
	 * notifyDataSetChanged shows it as a new row.
	 */
	private List<OrmSongMenu> list;
	private SongMenuAdatper adapter;
	private Dao<OrmSongMenu, Integer> dao;
	private Dao<OrmSongMenuSongs, Integer> dao_songs;
	private PlaylistHelper helper;
	/**
	 * show() sets this and saveToSongmenu reads it, so item clicks rely on show() having run
	 * first.
	 */
	private DoresoMusicTrack track;

	public PopupWindowSongMenu(Context context, View view_shader, PlaylistHelper helper) {
		this.context = context;
		this.view_shader = view_shader;
		this.view = LayoutInflater.from(context).inflate(
				R.layout.pop_single_songmenu, null);
		// The popup is focusable, as wide as the parent and as tall as the single_pop_height
		// dimension.
		pop = new PopupWindow(this.view, LayoutParams.MATCH_PARENT,
				context.getResources().getDimensionPixelSize(
						R.dimen.single_pop_height), true);
		pop.setAnimationStyle(R.style.AnimationSleep);
		pop.setOutsideTouchable(true);
		// The background drawable together with outside touch lets a tap outside the popup close
		// it.
		pop.setBackgroundDrawable(new BitmapDrawable());

		tv_cancel = (TextView) this.view.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(this);

		listview = (ListView) this.view.findViewById(R.id.listview);
		list = new ArrayList<OrmSongMenu>();

		this.helper = helper;
		dao = helper.getSongMenuDao();
		dao_songs = helper.getSongMenuSongsDao();
		List<OrmSongMenu> list_songs = null;
		// A failed query leaves list_songs null, which the check below treats like an empty table,
		// so the list shows only the footer row.
		try {
			list_songs = dao.queryForAll();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		if (list_songs != null && list_songs.size() > 0) {
			list.addAll(list_songs);
		}
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_pop_single_songmenu_new, null);
		// The footer comes after all menu rows, so its position equals list.size(), and the click
		// handler uses that to tell it apart from a menu.
		listview.addFooterView(view);
		adapter = new SongMenuAdatper(context, list);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// With three menus, positions 0 to 2 are menus and position 3 is the footer, so
				// pos 3 opens the create dialog instead of indexing the list.
				if (pos >= list.size()) {
					pop.dismiss();
					showNewPop();
				} else {
					saveToSongmenu(list.get(pos).getKey());
					pop.dismiss();
				}
			}
		});

		pop.setOnDismissListener(this);
	}

	public boolean isShow() {
		return pop.isShowing();
	}

	public void dismiss() {
		pop.dismiss();
	}

	/**
	 * Looks for a song already in menu key with the same title and singer. If one is found, only a
	 * toast is shown; otherwise a new row is built from the track, stamped with the current time
	 * and inserted.
	 */
	private void saveToSongmenu(String key) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("key", key);
		map.put("title", track.getName());
		map.put("singer", track.getArtist());
		List<OrmSongMenuSongs> list_songs = null;
		try {
			list_songs = dao_songs.queryForFieldValues(map);
		} catch (SQLException e) {
			e.printStackTrace();
			// A failed lookup counts as no match, so the insert below is still attempted.
			list_songs = new ArrayList<OrmSongMenuSongs>();
		}
		if (list_songs.size() > 0) {
			MRadarUtil.show(context, R.string.songmenusongs_hadsong);
		} else {
			OrmSongMenuSongs songs = new OrmSongMenuSongs();
			songs.setAlbum(track.getAlbum());
			songs.setKey(key);
			songs.setMusic_path(track.getMusicpath());
			songs.setMd5(track.getMd5());
			songs.setSinger(track.getArtist());
			songs.setTime(System.currentTimeMillis());
			songs.setTitle(track.getName());

			try {
				dao_songs.create(songs);
				MobclickAgent.onEvent(context, "single_add_songmenu");
				MRadarUtil.show(context, R.string.dosuccess);
			} catch (SQLException e) {
				e.printStackTrace();
				MRadarUtil.show(context, R.string.dofail);
			}
			// This runs after the insert whether it succeeded or failed, so the menu is refreshed
			// either way.
			MRadarUtil.refushSongMenu(helper, key);
		}
	}

	public void show(DoresoMusicTrack track) {
		this.track = track;
		// The popup is anchored through its own content view and placed at the bottom of the
		// screen.
		pop.showAtLocation(view, Gravity.CENTER_VERTICAL | Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onDismiss() {
		view_shader.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			pop.dismiss();
			break;

		default:
			break;
		}
	}

	class SongMenuAdatper extends BaseAdapter {
		private Context mContext;
		private List<OrmSongMenu> list;

		public SongMenuAdatper(Context context, List<OrmSongMenu> list) {
			this.mContext = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Holder pattern: a recycled row reuses the TextView stored in its tag instead of
			// searching the layout again.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_pop_single_songmenu, parent, false);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv_name.setText(list.get(pos).getName());
			return convertView;
		}

	}

	static class ViewHolder {
		TextView tv_name;
	}

	/**
	 * Opens a full-screen dialog with a prefilled name. On confirm it rejects an empty name or one
	 * already in use, creates the menu, appends it to the shared list and adds the current track
	 * to it.
	 */
	private void showNewPop() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.pop_songmenu_new, null);
		// This local popup shadows the field, so the dismiss calls below close the dialog, not the
		// menu list.
		final PopupWindow pop = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		final EditText edit = (EditText) view.findViewById(R.id.edit);
		String text;
		// The default name is the prefix followed by the last listed menu's id, so a last menu
		// with id 7 gives the prefix plus 7; with no menus only the prefix is used.
		if (list.size() > 0) {
			text = context.getResources().getString(R.string.songmenu_add_songmenu)
					+ list.get(list.size() - 1).get_id();
		} else {
			text = context.getResources().getString(R.string.songmenu_add_songmenu);
		}
		edit.setText(text);
		edit.setSelection(text.length());
		Button btn_sure = (Button) view.findViewById(R.id.btn_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

		btn_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = edit.getText().toString();
				if (!TextUtils.isEmpty(text)) {
					List<OrmSongMenu> sameNameMenus;
					try {
						// Uniqueness is checked against the name column, and a query error counts
						// as no clash.
						sameNameMenus = dao.queryForEq("name", text);
					} catch (SQLException e) {
						e.printStackTrace();
						sameNameMenus = new ArrayList<OrmSongMenu>();
					}
					if (sameNameMenus.size() == 0) {
						OrmSongMenu songMenu = new OrmSongMenu();
						songMenu.setDuration(System.currentTimeMillis());
						songMenu.setName(edit.getText().toString());
						songMenu.setNum(0);
						// The key is the literal prefix plus the creation time in milliseconds,
						// the same value stored as duration; songs in this menu are filed under
						// it.
						songMenu.setKey("singername" + songMenu.getDuration());
						try {
							dao.create(songMenu);
							PopupWindowSongMenu.this.list.add(songMenu);
							adapter.notifyDataSetChanged();
							// This runs only when create succeeded; a failed insert is just logged
							// and the dialog still closes.
							saveToSongmenu(songMenu.getKey());
						} catch (SQLException e) {
							e.printStackTrace();
						}
						pop.dismiss();
					} else {
						MRadarUtil.show(context, R.string.songmenu_had_songmenu);
					}
				} else {
					MRadarUtil.show(context, R.string.songmenu_name_null);
				}
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAtLocation(view, Gravity.CENTER_VERTICAL | Gravity.BOTTOM, 0, 0);
		edit.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is requested first so the toggled soft keyboard types into the name field.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
