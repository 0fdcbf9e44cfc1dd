/*
 * Shows music videos for one track passed in through the intent, and opens a chosen one in an app
 * the user picks. onCreate wires the views and an empty-state view. bindData then reads the track,
 * picks a source by locale and sends one asynchronous request. Both request paths share the list
 * field and the adapter, which is built lazily: the first non-empty result creates it, and later
 * results only tell it to refresh. The shared progress dialog appears when a request starts and is
 * dismissed when it finishes.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterMV;
import com.brirebex.musicclient.api.MV;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查看MV
 */
public class ActivityMV extends ActivityBase implements View.OnClickListener {

    /**
     * Backing data for the adapter; only the request callbacks fill it, and the item click handler
     * reads it by position.
     */
    private ListView listview;
    /**
     * Track read from the "tomv" extra; its name, and for the Chinese source also its artist,
     * become query parameters.
     */
    private DoresoMusicTrack track;
    private ProgressDialog progress;
    private TextView tv_title;
    /**
     * Built on the first non-empty result. Until then it stays null, so the list has no adapter
     * and shows the empty view.
     */
    private AdapterMV adapter;
    private List<MV> list;

    /**
     * Stores the track under "tomv"; bindData reads it back with getParcelableExtra, so the track
     * must travel as a Parcelable.
     */
    public static void toActivity(Context c, DoresoMusicTrack toMV) {
        Intent intent = new Intent(c, ActivityMV.class);
        intent.putExtra("tomv", toMV);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mv);
        initView();
        bindData();
    }

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        listview = (ListView) findViewById(R.id.listview);
        // Inflated without a parent and attached to the list's parent so setEmptyView can manage
        // it; from then on the list shows it whenever its adapter is absent or empty.
        View emptyview = LayoutInflater.from(this).inflate(R.layout.noinfo_emptyview, null);
        emptyview.setVisibility(View.GONE);
        ((ViewGroup) listview.getParent()).addView(emptyview);
        listview.setEmptyView(emptyview);
    }

    private void bindData() {
        // Must run before either request, because both read the track's fields to build their
        // parameters; the extra is a precondition of this screen.
        track = getIntent().getParcelableExtra("tomv");
        progress = new ProgressDialog(this);
        progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
        // Cancelling only hides the dialog and leaves the request running. onFinish dismisses it
        // again, which does no harm.
        progress.setCancelable(true);
        // Created before any request starts, so the async callbacks always find a list to add to.
        list = new ArrayList<MV>();

        // 如果是中文则查音乐台MV，否则查YouTube
        if (MRadarUtil.isCH(getApplicationContext())) {
            tv_title.setText("音乐台MV");
            getData();
        } else {
            tv_title.setText("Youtube videos");
            getDataFromYouTuBe();
        }
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // 通过选择器打开MV链接
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // position is used directly as an index into list, which holds only if the list
                    // has no header rows. Any exception, such as Uri.parse on a missing URL, is
                    // swallowed and the tap does nothing.
                    intent.setData(Uri.parse(list.get(position).getMvUrl()));
                    // Wrapping in a chooser with a null title asks the user which app opens the
                    // link each time, instead of using a default handler.
                    intent = Intent.createChooser(intent, null);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * 查音乐台MV
     */
    private void getData() {
        // With no network only a toast is shown: no request is sent, the progress dialog never
        // appears and the list stays empty.
        if (!NetUtil.isNetworkEnable(getApplicationContext())) {
            MRadarUtil.show(getApplicationContext(), R.string.connect_error);
        } else {
            RequestParams params = new RequestParams();
            // The server receives both the artist and the song name as query parameters.
            params.add("artist", track.getArtist());
            params.add("title", track.getName());
            MRadarRestClient.get("http://mv.example/data/getmv_yyt.php", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    // Results are appended without clearing; this path runs once per bindData, so
                    // the list starts empty. If nothing is parsed, no adapter is set and the empty
                    // view stays visible.
                    list.addAll(JSONLogin.getMVList(response));
                    if (list.size() > 0) {
                        if (adapter == null) {
                            adapter = new AdapterMV(ActivityMV.this, list);
                            listview.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    MRadarUtil.show(getApplicationContext(), R.string.loadfail);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    MRadarUtil.show(getApplicationContext(), R.string.loadfail);
                }

                @Override
                public void onStart() {
                    super.onStart();
                    progress.show();
                }

                // onFinish follows both success and failure, so the dialog is always dismissed.
                @Override
                public void onFinish() {
                    super.onFinish();
                    progress.dismiss();
                }
            });
        }
    }

    /**
     * 从youtube查询MV，不考虑歌手
     */
    private void getDataFromYouTuBe() {
        if (!NetUtil.isNetworkEnable(getApplicationContext())) {
            MRadarUtil.show(getApplicationContext(), R.string.connect_error);
        } else {
            RequestParams params = new RequestParams();
            // Only the track name is sent, as "vq", asking for results from index 1, at most 10 of
            // them, in JSON form.
            params.add("vq", track.getName());
            params.add("start-index", "1");
            params.add("max-results", "10");
            params.add("alt", "json");
            MRadarRestClient.get("http://gdata.youtube.com/feeds/api/videos", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // Clearing first makes a repeated success replace the list rather than add to
                    // it; unlike the other path, an empty result also shows a "no info" toast.
                    list.clear();
                    list.addAll(JSONLogin.getMVListFromYouTube(response));
                    if (list.size() > 0) {
                        if (adapter == null) {
                            adapter = new AdapterMV(ActivityMV.this, list);
                            listview.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        MRadarUtil.show(getApplicationContext(), R.string.noinfo);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    MRadarUtil.show(getApplicationContext(), R.string.loadfail);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    MRadarUtil.show(getApplicationContext(), R.string.loadfail);
                }

                @Override
                public void onStart() {
                    super.onStart();
                    progress.show();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    progress.dismiss();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        }
    }
}
