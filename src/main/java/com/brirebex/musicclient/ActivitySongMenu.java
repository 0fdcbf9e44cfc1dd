/*
 * Lists the stored song menus, lets the user create a named menu in a popup, and deletes marked
 * menus in a delete mode driven by a bottom bar. Each resume reloads the shared list from the
 * database, and onComplete either builds the adapter over that same list instance or refreshes it,
 * so every later change works by clearing and refilling list. The adapter's delete flag, the bar's
 * visibility and the list's bottom margin are switched together in setBottomViewStatus. The back
 * key or button leaves delete mode before it closes the screen. Tapping a menu opens its songs
 * screen with the menu's key and name as extras.
 */
package com.brirebex.musicclient;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.j256.ormlite.dao.Dao;
import com.brirebex.musicclient.adapter.AdapterSongMenu;
import com.brirebex.musicclient.image.display.ThreadListener;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActivitySongMenu extends ActivityBase implements OnClickListener,
        ThreadListener {
    private LinearLayout linear_new;
    private LinearLayout linear_del;
    private ListView listview;
    private View bottomview;
    private Animation anim_in, anim_out;
    /**
     * Opened in onCreate and closed and nulled in onDestroy, so DAO access is only valid between
     * those calls.
     */
    private PlaylistHelper helper;
    private Dao<OrmSongMenu, Integer>mDaoOrmSongMenu;
    private List<OrmSongMenu> list;
    /**
     * Stays null until the first load returns at least one menu, which is why the delete and back
     * paths check it for null.
     */
    private AdapterSongMenu adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songmenu);
        helper = PlaylistHelper.getHelper(mContext);
        initView();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.close();
        helper = null;
    }

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        linear_new = (LinearLayout)findViewById(R.id.linear_new);
        linear_new.setOnClickListener(this);
        linear_del = (LinearLayout)findViewById(R.id.linear_del);
        linear_del.setOnClickListener(this);
        listview = (ListView)findViewById(R.id.listview);
        
        bottomview = findViewById(R.id.view_bottom_del);
        bottomview.findViewById(R.id.btn_cancel).setOnClickListener(this);
        bottomview.findViewById(R.id.btn_complete).setOnClickListener(this);
        
        listview.setOnItemClickListener(new OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
                Intent i = new Intent(ActivitySongMenu.this.getApplicationContext(), ActivitySongMenuSongs.class);
                // Position indexes list directly. This holds because the adapter is built on
                // this same list instance.
                i.putExtra("tosongmenusongs_key", list.get(position).getKey());
                // These extra names must match the ones the songs screen reads for its row key and
                // its title.
                i.putExtra("tosongmenusongs_name", list.get(position).getName());
                startActivity(i);
            }
        });
        
        // Created once here and afterwards only cleared and refilled, so the adapter keeps seeing
        // the same object.
        list = new ArrayList<OrmSongMenu>();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up menus renamed in the songs screen.
        bindData();
    }
    
    private void bindData(){
        mDaoOrmSongMenu = helper.getSongMenuDao();
        try {
            list.clear();
            list.addAll(mDaoOrmSongMenu.queryForAll());
            // Called directly on the UI thread with an empty payload to reuse the adapter setup in
            // onComplete.
            onComplete("");
        } catch (SQLException e) {
            e.printStackTrace();
            onError(e.toString());
        }
    }
    
    /**
     * Callers pass View.VISIBLE or View.GONE; any other value only sets the visibility. The
     * adapter must already exist, since setDel and getCount are called on it without a null check.
     */
    private void setBottomViewStatus(int status) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) listview
                .getLayoutParams();
        switch (status) {
        case View.VISIBLE:
            // A margin equal to the bar's height keeps the bar from covering the last rows.
            lp.bottomMargin = bottomview.getHeight();
            listview.setLayoutParams(lp);
            adapter.setDel(true);
            break;
        case View.GONE:
            lp.bottomMargin = 0;
            listview.setLayoutParams(lp);
            adapter.setDel(false);
            break;
        }
        // The slide animation runs only when there are rows; the visibility is applied either way
        // afterwards.
        if (adapter.getCount() > 0) {
            if (adapter.getDel()) {
                if (anim_in == null) {
                    anim_in = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.move_up_in);
                }
                bottomview.startAnimation(anim_in);
            } else {
                if (anim_out == null) {
                    anim_out = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.move_down_out);
                }
                bottomview.startAnimation(anim_out);
            }
        }
        bottomview.setVisibility(status);
    }
    
    private void showNewPop() {
        View v = LayoutInflater.from(this).inflate(R.layout.pop_songmenu_new, null);
        final PopupWindow pop = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        final EditText edit = (EditText)v.findViewById(R.id.edit);
        // The default name is the add-menu text followed by the _id of the last loaded menu, for
        // example that text plus 3 when the last menu's _id is 3; with no menus it is the text
        // alone.
        String text = list.size() >0 ? getResources().getString(R.string.songmenu_add_songmenu)+list.get(list.size()-1).get_id():getResources().getString(R.string.songmenu_add_songmenu);
        edit.setText(text);
        edit.setSelection(text.length());
        Button btn_sure = (Button)v.findViewById(R.id.btn_sure);
        Button btn_cancel = (Button)v.findViewById(R.id.btn_cancel);
        btn_sure.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                String text = edit.getText().toString();
                if(!TextUtils.isEmpty(text)){
                    // Names longer than 20 characters are rejected, so a 21-character name shows
                    // the length message and the popup stays open.
                    if(text.length()>20){
                        MRadarUtil.show(ActivitySongMenu.this, R.string.songmenu_name_text);
                    }else{
                        List < OrmSongMenu > sameNameMenus;
                        try {
                            // A failed lookup is treated as finding no same-named menu, so
                            // creation goes ahead.
                            sameNameMenus = mDaoOrmSongMenu.queryForEq("name", text);
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                            sameNameMenus = new ArrayList<OrmSongMenu>();
                        }
                        if (sameNameMenus.size() == 0) {
                            OrmSongMenu songMenu = new OrmSongMenu();
                            songMenu.setDuration(System.currentTimeMillis());
                            songMenu.setName(edit.getText().toString());
                            songMenu.setNum(0);
                            // The key is built from the creation time, e.g. a duration of 12345
                            // gives "singername12345"; the songs screen later selects its rows by
                            // this key.
                            songMenu.setKey("singername" + songMenu.getDuration());
                            try {
                                // A failed insert is only logged; the list is still reloaded and
                                // the popup closed.
                                mDaoOrmSongMenu.create(songMenu);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            try {
                                list.clear();
                                list.addAll(mDaoOrmSongMenu.queryForAll());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            onComplete("");
                            // The popup closes only after a non-empty, short enough, unique name
                            // was handled; after any message it stays open for another try.
                            pop.dismiss();
                        }else{
                            MRadarUtil.show(ActivitySongMenu.this, R.string.songmenu_had_songmenu);
                        }
                    }
                }else{
                    MRadarUtil.show(ActivitySongMenu.this, R.string.songmenu_name_null);
                }
            }
        });
        btn_cancel.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                pop.dismiss();
            }});
        pop.setOutsideTouchable(true);
        // A background drawable is set so that, together with setOutsideTouchable, a touch outside
        // the popup can dismiss it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.showAtLocation(listview, Gravity.BOTTOM, 0, 0);
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard so the user can type right away into the focused field.
        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            back();
            break;
        case R.id.linear_new:
            showNewPop();
            break;
        case R.id.linear_del:
            // Enters delete mode only when there are rows and it is not already active; a second
            // tap does nothing.
            if (adapter != null && adapter.getCount() > 0) {
                if (!adapter.getDel()) {
                    setBottomViewStatus(View.VISIBLE);
                }
            }
            break;
        case R.id.btn_cancel:
            if (adapter.getDel()) {
                setBottomViewStatus(View.GONE);
            }

            break;
        case R.id.btn_complete:
            // Each map value is parsed as a menu id and deleted; a bad value or failed delete is
            // logged and the loop goes on with the next entry.
            for (Iterator < Map.Entry < Integer, Integer >> iter = adapter.getMap().entrySet()
                    .iterator(); iter.hasNext();) {
                Map.Entry < Integer, Integer > entry = iter.next();
                try {
                    mDaoOrmSongMenu.deleteById(Integer.parseInt(entry.getValue()
                            .toString()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // The marks are cleared before the reload so no stale ids carry into the next delete
            // session.
            adapter.getMap().clear();
            try {
                list.clear();
                list.addAll(mDaoOrmSongMenu.queryForAll());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (adapter.getDel()) {
                setBottomViewStatus(View.GONE);
            }
            break;
        }
    }

    private void back(){
        // Back first leaves delete mode; only a back with delete mode off finishes the activity.
        if (adapter != null && adapter.getCount() > 0 && adapter.getDel()) {
            setBottomViewStatus(View.GONE);
        } else {
            finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the first key-down of the back key is handled, so holding the key does not leave
        // delete mode and then finish in one press.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            back();
            handled=true;
        }else{
            handled= super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    @Override
    public void threadStart() {

    }

    @Override
    public void onComplete(String json) {
        Logger.e("size", "size:"+list.size() );
        // With no menus a message is shown and no adapter is built; once the adapter exists, the
        // shared list is refreshed in place.
        if (list.size() > 0) {
            if (adapter == null) {
                adapter = new AdapterSongMenu(getApplicationContext(), list);
                listview.setAdapter(adapter);
            }else{
                adapter.notifyDataSetChanged();
            }
        } else {
            MRadarUtil.show(getApplicationContext(), R.string.songmenu_noinfo);
        }
    }

    @Override
    public void onError(String str) {
        // The passed error text is not shown; a fixed load-failure message is used.
        MRadarUtil.show(getApplicationContext(), R.string.loadfail);
    }

}
