/*
 * Shows the songs stored for one song menu, whose key and name arrive as intent extras, and plays
 * a tapped song through PlayerManager and the player service. Rows are loaded once on a background
 * thread into the inherited song list, and onComplete moves back to the UI thread to build the
 * adapter, which gets the DAO and this activity as its delete listener. A popup renames the menu
 * after checking that no menu already has the new name. The play listener registered in playerInit
 * under 6 is removed under the same value in onDestroy.
 */
package com.brirebex.musicclient;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.brirebex.musicclient.adapter.AdapterSongMenuSongs;
import com.brirebex.musicclient.adapter.AdapterSongMenuSongs.DelListener;
import com.brirebex.musicclient.image.display.ThreadListener;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActivitySongMenuSongs extends ActivityBase implements
        OnClickListener, ThreadListener, DelListener, OnItemClickListener {
    private TextView tv_name, tv_total;
    private ListView listview;
    private String tablekey,tablename;
    private Dao<OrmSongMenuSongs, Integer>mdao;
    private Dao<OrmSongMenu, Integer>mdaosongmenu;
    private PlaylistHelper helper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songmenusongs);
        // Opened here and closed and nulled in onDestroy; the background load also uses it, so it
        // must stay open while that thread runs.
        helper = PlaylistHelper.getHelper(mContext);
        initView();
        // Runs after initView because it sets the background of btn_play, which initView assigns.
        playerInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only while the list is empty, so returning to this screen keeps the rows already
        // shown instead of appending them again.
        if(list_songmenusongs.size()==0){
            bindData();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.close();
        helper = null;
        PlayerManager.getInstance().removePlayListener(6);
    }

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(onclicklistener);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.rela_top).setOnClickListener(onclicklistener);
        tv_name = (TextView) findViewById(R.id.tv_title);
        tv_title = (TextView) findViewById(R.id.tv_name);
        tv_current = (TextView) findViewById(R.id.tv_current);
        tv_duration = (TextView) findViewById(R.id.tv_duration);
        tv_total = (TextView) findViewById(R.id.tv_total);
        btn_play = (Button)findViewById(R.id.btn_play);
        btn_play.setOnClickListener(onclicklistener);
        listview = (ListView) findViewById(R.id.listview);
        // These are the extras put in by the menu list screen; tablekey selects the rows and
        // tablename is both the title and the rename target.
        tablename = getIntent().getStringExtra("tosongmenusongs_name");
        tablekey = getIntent().getStringExtra("tosongmenusongs_key");
        listview.setOnItemClickListener(this);
        list_songmenusongs = new ArrayList<OrmSongMenuSongs>();
    }

    private void bindData() {
        tv_name.setText(tablename);
        threadStart();
        // The queries run off the UI thread; onComplete and onError post their UI work back with
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                // The DAOs are assigned before onComplete is called on this same thread, so the
                // adapter built there gets a non-null mdao.
                mdao = helper.getSongMenuSongsDao();
                mdaosongmenu = helper.getSongMenuDao();
                try {
                    // addAll appends to what is already there, which is why onResume calls this
                    // only when the list is empty.
                    list_songmenusongs.addAll(mdao.queryForEq("key", tablekey));
                    onComplete("");
                } catch (SQLException e) {
                    e.printStackTrace();
                    onError(e.toString());
                }
            }
        }).start();
    }

    private void playerInit() {
        mPlayerService = AppMRadar.getInstance().getIPlayerService();
        PlayerManager.getInstance().setPlayEngineListener(playerListener,
                6);
        try {
            // Shows the play image when idle; while playing it first pushes the selected track to
            // the listener and then shows the pause image.
            if (!mPlayerService.isPlaying()) {
                btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(getApplicationContext(), R.drawable.locallist_btn_play));
            }else{
                playerListener.onTrackStart(PlayerManager.getInstance()
                        .getPlaylist().getSelectedTrack());
                btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(getApplicationContext(), R.drawable.locallist_btn_pause));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_edit:
            showNewPop();
            break;

        }
    }
    private void showNewPop() {
        View v = LayoutInflater.from(this).inflate(R.layout.pop_songmenu_new, null);
        final PopupWindow pop = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        final EditText edit = (EditText)v.findViewById(R.id.edit);
        String text = tablename;
        TextView tv_title = (TextView)v.findViewById(R.id.tv_title);
        tv_title.setText(MRadarUtil.getString(getApplicationContext(), R.string.songmenu_pop_edit_title));
        edit.setText(text);
        edit.setSelection(text.length());
        Button btn_sure = (Button)v.findViewById(R.id.btn_sure);
        Button btn_cancel = (Button)v.findViewById(R.id.btn_cancel);
        btn_sure.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                String text = edit.getText().toString();
                // The new name must not match any menu, the current one included, so submitting
                // the unchanged name shows the already-exists message.
                if(!TextUtils.isEmpty(text)){
                        List < OrmSongMenu > sameNameMenus;
                        try {
                            sameNameMenus = mdaosongmenu.queryForEq("name", text);
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                            sameNameMenus = new ArrayList<OrmSongMenu>();
                        }
                        if (sameNameMenus.size() == 0) {
                            try {
                                // The menu is found by its current stored name and the first match
                                // is the one updated.
                                OrmSongMenu songMenu = mdaosongmenu.queryForEq("name", tablename).get(0);
                                songMenu.setName(text);
                                mdaosongmenu.update(songMenu);
                                // tablename changes only after the update succeeds, so the next
                                // rename looks up the name actually stored.
                                tablename = text;
                                tv_name.setText(tablename);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                MRadarUtil.show(ActivitySongMenuSongs.this,R.string.dofail);
                            }
                            // After a failed update the failure message is shown and the popup
                            // still closes.
                            pop.dismiss();
                        }else{
                            MRadarUtil.show(ActivitySongMenuSongs.this, R.string.songmenu_had_songmenu);
                        }
                    
                }else{
                    MRadarUtil.show(ActivitySongMenuSongs.this, R.string.songmenu_name_null);
                }
            }
        });
        btn_cancel.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                pop.dismiss();
            }});
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.showAtLocation(listview, Gravity.BOTTOM, 0, 0);
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    @Override
    public void onComplete(String json) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.e("size", "size:" + list_songmenusongs.size());
                if (list_songmenusongs.size() > 0) {
                    // The adapter is built only once; later completions only notify it that the
                    // list changed.
                    if (adapter_songmenusongs == null) {
                        adapter_songmenusongs = new AdapterSongMenuSongs(
                                getApplicationContext(), list_songmenusongs, mdao,
                                ActivitySongMenuSongs.this);
                        try {
                            // When a track is already playing it is passed to the listener once
                            // the adapter exists, so the list reflects it on first display.
                            if (mPlayerService.isPlaying()) {
                                playerListener.onTrackStart(PlayerManager
                                        .getInstance().getPlaylist()
                                        .getSelectedTrack());
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        listview.setAdapter(adapter_songmenusongs);
                        // The total is the songmenusongs_gong string, then the row count, then the
                        // songmenu_shou string, e.g. 12 rows put 12 between the two strings.
                        tv_total.setText(MRadarUtil.getString(
                                getApplicationContext(),
                                R.string.songmenusongs_gong)
                                + list_songmenusongs.size()
                                + MRadarUtil.getString(
                                        getApplicationContext(),
                                        R.string.songmenu_shou));
                    } else {
                        adapter_songmenusongs.notifyDataSetChanged();
                    }
                } else {
                    // An empty menu gives a message and leaves the adapter null.
                    MRadarUtil.show(getApplicationContext(),
                            R.string.songmenusongs_noinfo);
                }
            }
        });
    }

    @Override
    public void onError(final String str) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The passed text is not shown; a fixed load-failure message is used.
                MRadarUtil.show(getApplicationContext(), R.string.loadfail);
            }
        });

    }

    @Override
    public void threadStart() {

    }

    @Override
    public void onDel() {
        tv_total.setText(MRadarUtil.getString(
                getApplicationContext(),
                R.string.songmenusongs_gong)
                + list_songmenusongs
                        .size()
                + MRadarUtil.getString(getApplicationContext(),R.string.songmenu_shou));
        MRadarUtil.refushSongMenu(helper, tablekey);
    }

    @Override
    public void onItemClick(AdapterView < ? > arg0, View arg1, int position,
            long arg3) {
        // Positions at or past the list size are ignored.
        if (position < list_songmenusongs.size()) {
            OrmSongMenuSongs songBean = list_songmenusongs.get(position);
            tv_current.setText("00:00");
            // isHadSong gives the song's index in the current playlist, or -1 when it is not
            // there.
            int result = PlayerManager.getInstance().getPlaylist()
                    .isHadSong(songBean.getMd5(), songBean.getMusic_path());
            // Registered here under 5, apart from the 6 used in playerInit and removed in
            // onDestroy.
            PlayerManager.getInstance().setPlayEngineListener(playerListener,5);
            try {
                // The playlist is replaced with this menu's songs unless the song already sits at
                // the tapped index: a tap on row 3 whose song is at index 3 only reselects it,
                // while index 0 or -1 replaces the playlist and selects 3.
                if(result==-1){
                    PlayerManager.getInstance().setSongMenu_Playlist(list_songmenusongs);
                    PlayerManager.getInstance().getPlaylist().select(position);
                }else{
                    if(position==result){
                        PlayerManager.getInstance().getPlaylist().select(result);
                    }else{
                        PlayerManager.getInstance().setSongMenu_Playlist(list_songmenusongs);
                        PlayerManager.getInstance().getPlaylist().select(position);
                    }
                }
                // Playback starts in every branch once the selection is set; a remote failure is
                // only logged.
                mPlayerService.play();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
