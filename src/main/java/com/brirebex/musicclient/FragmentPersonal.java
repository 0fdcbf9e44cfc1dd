/*
 * Runs the signed-in user's personal screen: a two-page pager whose first page lists the user's
 * own feed posts and whose second shows counts of local, downloaded, favourite and song-list
 * music. Feed rows live in mTopics. They are seeded from the local database in onCreate, replaced
 * by the server's first page in refresh, extended by pull-up paging, and edited in place by
 * collect, delete and playback callbacks, each followed by notifyDataSetChanged on the adapter
 * that shares the list. Every onResume fills the header, updates the message badge and fetches the
 * profile and feed again. Player callbacks keep the floating controller and listen counts in step
 * with the topic last started from this screen, while one header frame is scrolled to follow
 * whichever page is visible.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.msg.MsgObserver;
import com.brirebex.musicclient.orm.download.DownloadEntryHelper;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmTopicMe;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.player.Playlist;
import com.brirebex.musicclient.util.InfoUtils;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.CirclePageIndicator;
import com.brirebex.musicclient.widget.FloatImageView;
import com.brirebex.musicclient.widget.LocatableScrollView;
import com.brirebex.musicclient.widget.MyDialog;
import com.brirebex.musicclient.widget.PullUpRefreshListView;
import com.brirebex.musicclient.widget.TopicListAdaptor;
import com.brirebex.musicclient.widget.TopicUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, page-change, message, player and main-activity listener, so all of those
 * callbacks read and write the same fields declared below, on the same fragment instance.
 */
public class FragmentPersonal extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, MsgObserver, PlayerEngineListener, ActivityMain.OnMainListener {
    public static final String TAG = "FragmentPersonal";
    /**
     * Feed, collect and delete calls put the token in the query string and the uid or feed id in
     * the POST body; the display-info call is a GET that puts obj_uid straight into the URL.
     */
    private static final String URL_DEL = "http://music.example/apptest/sns/feed/del_feeds";
    private static final String URL_COLLECT = "http://music.example/apptest/sns/user/collect";
    private static final String URL_UNCOLLECT = "http://music.example/apptest/sns/user/uncollect";
    private static final String URL_GET_DISPLAY_INFO = "http://music.example/apptest/sns/user/get_display_info";
    private static final String URL_GET_FEED = "http://music.example/apptest/sns/feed/get_feeds";

    private PullUpRefreshListView mNewsListView;
    private TopicListAdaptor mNewsListAdaptor;
    /**
     * Gives per-user database access by login UID for feed rows and messages; it is released in
     * onDestroy.
     */
    private SocialHelperAware mSocialHelperAware;

    private ViewPager mViewPager;
    private PersonalPagerAdapter mViewPagerAdapter;
    private ImageView mIvIncomingMsg;
    private TextView mTvTitle;
    private ImageView mIvFloatingController;
    private View mFrame;

    private ImageView mIvReturnTop;

    /**
     * The two pager pages in a fixed order: index 0 is the feed page and index 1 the music page.
     * onScroll and onPageSelected rely on this order.
     */
    private List<View> mViews;

    /**
     * Shared by the collect, uncollect and delete requests. It is created once in onCreateView,
     * and delFeed's onStart builds it again only if it is null.
     */
    private ProgressDialog progress;

    private FloatImageView iv_icon;
    private ImageView iv_sex;
    private TextView tv_name, tv_num_local, tv_num_down, tv_num_fav, tv_num_songlist;
    private TextView tv_idesc;
    private LinearLayout linear_music_local, linear_music_download, linear_music_fav, linear_music_songmenu;

    private View root, mRlFollow, mRlFan, mRlFav;

    /**
     * The header frame offset last recorded for each tab, so onPageSelected can put the frame back
     * where that tab left it when the user switches pages.
     */
    private int mScrollYNews = 0, mScrollYMusic = 0;

    private CirclePageIndicator mPageIndicator;

    /**
     * Set by refresh: starttime is the saved time of the last successful feed load and endtime is
     * the current time, both in milliseconds.
     */
    private long starttime, endtime;

    private View mPersonalInfo;

    private TextView mTvFollowCount, mTvFanCount, mTvFavCount;

    private DownloadEntryHelper download_helper;
    private PlaylistHelper playlistHelper;

    /**
     * Backing list handed to mNewsListAdaptor as this same instance, so every change made here
     * must be followed by notifyDataSetChanged to show up on screen.
     */
    private ArrayList<OrmTopic> mTopics = new ArrayList<OrmTopic>();
    /**
     * Topic id of the track last started from this screen. It starts empty, so no row matches
     * until clickArtwork sets it, and the player callbacks compare against it.
     */
    private String mCurPlayingTopicID = "";
    /**
     * Time of the last accepted click, used by the 500 ms debounce in onClick.
     */
    private long start = 0;

    /**
     * True between onPause and onResume; onTrackStart reads it so the float window is not opened
     * while this screen is hidden.
     */
    private boolean isPause;
    private MyDialog dialog;
    /** The row long-pressed last, which the dialog's OK deletes. */
    private int mDelPosition;

    /* 是否获取数据中 */
    private boolean isRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSocialHelperAware = new SocialHelperAware(getActivity(), MRadar.Login.UID);
        playlistHelper = PlaylistHelper.getHelper(getActivity());
        try {
            // Loads the cached feed rows at once, so the list has content while refresh runs. A
            // failed query only leaves the list empty.
            mTopics.addAll(mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicMe().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The adapter holds mTopics itself, so later edits to that list reach it without handing
        // over a new list.
        mNewsListAdaptor = new TopicListAdaptor(getActivity(), mTopics, 2);
        mNewsListAdaptor.setClickListener(new TopicListAdaptor.TopicItemClickListener() {
            @Override
            public void onAlbumClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holder, int position) {
                // Builds a track from the row's music and topic fields to open the song page for
                // this feed entry.
                MusicTrack track = new MusicTrack();
                track.setMusicID(topic.getMusicID());
                track.setTopicID(topic.getTopicID());
                track.setTitle(topic.getTitle());
                track.setArtist(topic.getArtist());

                // Rows are matched by topic id against mCurPlayingTopicID, so only the topic
                // started from this screen opens through the FromService path; every other row
                // uses toActivitySingle.
                if (topic.getTopicID().equals(mCurPlayingTopicID)) {
                    ActivitySingle_CH.toActivitySingleFromService(getActivity(), MRadarUtil.getDoresoMusicTrack(track));
                } else {
                    ActivitySingle_CH.toActivitySingle(getActivity(), MRadarUtil.getDoresoMusicTrack(track));
                }
            }

            @Override
            public void onOriginalClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holder, int position) {
                ActivityOthers.toActivity(getActivity(), topic.getOriginalUserID(), topic.getOriginalUserName(),
                        topic.getOriginalIconUrl(), false);
            }

            @Override
            public void onIcon1Clicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holder, int position) {
                ActivityOthers.toActivity(getActivity(), topic.getC1UserID(), topic.getC1UserName(), topic.getC1IconUrl(),
                        false);
            }

            @Override
            public void onIconClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holder, int position) {
                // Only the row's own author is opened with its real follow state; the original and
                // C1 users above are always opened with false.
                ActivityOthers.toActivity(getActivity(), topic.getUserID(), topic.getUserName(), topic.getIconUrl(),
                        topic.isFollowed());
            }

            @Override
            public void onFollowClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holder, int position) {
            }

            @Override
            public void onArtworkClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holder, int position) {
                // Reads the row by position from mTopics, the same list the adapter shows, instead
                // of using the topic passed in.
                clickArtwork(mTopics.get(position));
            }

            @Override
            public void onTotalCommentsClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holder, int position) {
                clickTotalComments(mTopics.get(position));
            }

            @Override
            public void onTotalLovedClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holder, int position) {
                clickTotalLoved(topic);
            }

            @Override
            public void onTotalSharedClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holder, int position) {

            }
        });
        InfoUtils.savePersonalTips(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept across view re-creation, so the pager, list, headers and all
        // listeners are built only once per fragment instance.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_personal, container, false);
            mTvTitle = (TextView) root.findViewById(R.id.title);
            mIvIncomingMsg = (ImageView) root.findViewById(R.id.msg_new);
            root.findViewById(R.id.msg).setOnClickListener(this);
            progress = new ProgressDialog(getActivity());
            progress.setMessage(MRadarUtil.getString(getActivity(), R.string.loading)); // Setting
            // Message
            progress.setCancelable(true);

            mIvFloatingController = (ImageView) root.findViewById(R.id.floating_controller);
            mIvFloatingController.setOnClickListener(this);
            // Hidden until playback from this screen starts; clickArtwork, onTrackStart and
            // onTrackResume make it visible, and the pause, stop and error callbacks hide it
            // again.
            mIvFloatingController.setVisibility(View.INVISIBLE);

            mViewPager = (ViewPager) root.findViewById(R.id.viewpager);
            mFrame = root.findViewById(R.id.frame);

            // Both pages are inflated with the pager as layout parent but left unattached; the
            // pager adapter adds them when the pager asks for them.
            View mLayoutMyNews = inflater.inflate(R.layout.tabview_personal_news, mViewPager, false);
            final LocatableScrollView mLayoutMyMusic = (LocatableScrollView) inflater.inflate(R.layout.tabview_personal_music,
                    mViewPager, false);

            iv_icon = (FloatImageView) root.findViewById(R.id.icon);
            iv_icon.setOnClickListener(this);
            iv_sex = (ImageView) root.findViewById(R.id.gender);
            tv_name = (TextView) root.findViewById(R.id.tv_name);
            tv_idesc = (TextView) root.findViewById(R.id.tv_sign);
            tv_idesc.setText(MRadar.Login.IDESC);

            mViews = new ArrayList<View>(2);
            mViews.add(mLayoutMyNews);
            mViews.add(mLayoutMyMusic);
            mViewPagerAdapter = new PersonalPagerAdapter(mViews);
            mViewPager.setAdapter(mViewPagerAdapter);
            mPageIndicator = (CirclePageIndicator) root.findViewById(R.id.indicator);
            // Page changes are received through the indicator rather than on the pager directly,
            // and this fragment is the listener that gets onPageSelected.
            mPageIndicator.setViewPager(mViewPager, 0);
            mPageIndicator.setOnPageChangeListener(this);

            initMyMusicViews(mLayoutMyMusic);

            mIvReturnTop = (ImageView) mLayoutMyNews.findViewById(R.id.return_top);
            mIvReturnTop.setOnClickListener(this);
            mPersonalInfo = mLayoutMyNews.findViewById(R.id.personal_info);
            mRlFollow = mLayoutMyNews.findViewById(R.id.personal_follow);
            mRlFollow.setOnClickListener(this);
            mTvFollowCount = (TextView) mLayoutMyNews.findViewById(R.id.followCount);
            mRlFan = mLayoutMyNews.findViewById(R.id.personal_fan);
            mRlFan.setOnClickListener(this);
            mTvFanCount = (TextView) mLayoutMyNews.findViewById(R.id.followedCount);
            mRlFav = mLayoutMyNews.findViewById(R.id.personal_favorite);
            mRlFav.setOnClickListener(this);
            mTvFavCount = (TextView) mLayoutMyNews.findViewById(R.id.favCount);

            mNewsListView = (PullUpRefreshListView) mLayoutMyNews.findViewById(R.id.newsList);
            // The empty view is added to the list's own parent because a ListView only toggles the
            // visibility of an empty view that is already in the layout.
            View emptyview = LayoutInflater.from(getActivity()).inflate(R.layout.noinfo_emptyview_personal, null);
            emptyview.setVisibility(View.GONE);
            ((ViewGroup) mNewsListView.getParent()).addView(emptyview);
            mNewsListView.setEmptyView(emptyview);
            View header1 = inflater.inflate(R.layout.header_personal_news1, mNewsListView, false);
            View header2 = inflater.inflate(R.layout.header_personal_news2, mNewsListView, false);
            // The two header rows take list positions 0 and 1, so feed row i sits at list position
            // i + 2; the long-click handler relies on this offset.
            mNewsListView.addHeaderView(header1);
            mNewsListView.addHeaderView(header2);
            mNewsListView.setExternalOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Acts only while the feed page is shown, since both pages move the same
                    // header frame and the music page tracks its own offset.
                    if (mViewPager.getCurrentItem() != 1) {
                        // The return-to-top button appears once the first header row has scrolled
                        // off the top.
                        if (firstVisibleItem > 0) {
                            mIvReturnTop.setVisibility(View.VISIBLE);
                        } else {
                            mIvReturnTop.setVisibility(View.INVISIBLE);
                        }

                        // While the first header is still on screen, the frame follows it: a
                        // header top of -40 px scrolls the frame and personal info by 40 px. Once
                        // past the first row, both are pinned at personal_frame_height.
                        if (firstVisibleItem == 0) {
                            View first = view.getChildAt(0);
                            if (first != null) {
                                int top = first.getTop();
                                mFrame.scrollTo(0, -top);
                                mPersonalInfo.scrollTo(0, -top);
                                mScrollYNews = -top;
                            }
                        } else {
                            int y = getResources().getDimensionPixelSize(R.dimen.personal_frame_height);
                            mFrame.scrollTo(0, y);
                            mPersonalInfo.scrollTo(0, y);
                            mScrollYNews = y;
                        }
                    }
                }
            });
            mNewsListView.setOnLoadMoreListener(new PullUpRefreshListView.PullToLoadMoreListener() {
                @Override
                public void onLoadMore(PullUpRefreshListView listView) {
                    // Asks for up to 10 rows older than the last row shown, using that row's topic
                    // id as max_id, so mTopics must already hold at least one row.
                    RequestParams urlParams = new RequestParams();
                    urlParams.put("token", MRadar.Login.TOKEN);
                    urlParams.put("count", "10");
                    urlParams.put("type", "myself");
                    urlParams.put("max_id", String.valueOf(mTopics.get(mTopics.size() - 1).getTopicID()));
                    RequestParams postParams = new RequestParams();
                    postParams.put("uid", MRadar.Login.UID);
                    MRadarRestClient.post(URL_GET_FEED, urlParams, postParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // An object reply carries no feed list: status 0 is handed to
                            // checkLogin, and the load-more footer is released either way.
                            int status = response.optInt("status");
                            if (status == 0) {
                                MRadarUtil.LoginUtil.checkLogin(getActivity(), response);
                            }
                            mNewsListView.finishLoadMore();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            // Rows are parsed and saved through TopicUtil, then appended after the
                            // existing ones, so the newest stay at the top.
                            List<OrmTopicMe> list = TopicUtil.parseAndSaveTopicJSON(response, OrmTopicMe.class);
                            mTopics.addAll(list);
                            if (list.size() == 0) {
                                MRadarUtil.show(getActivity(), R.string.noinfo);
                            }
                            mNewsListAdaptor.notifyDataSetChanged();
                            // Passes true when fewer than the 10 requested rows came back: 4 rows
                            // gives true, a full 10 gives false.
                            mNewsListView.finishLoadMore(list.size() < 10);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            mNewsListView.finishLoadMore();
                            Toast.makeText(getActivity(), getActivity().getString(R.string.loadfail), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            mNewsListView.finishLoadMore();
                            Toast.makeText(getActivity(), getActivity().getString(R.string.loadfail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            mNewsListView.setAdapter(mNewsListAdaptor);
            mNewsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Positions 0 and 1 are the headers, so only feed rows open the dialog;
                    // position 2 maps to mTopics index 0 through the minus two in onSureListener.
                    if (position > 1) {
                        // The dialog and its listener are made once and reused; the listener reads
                        // mDelPosition only when OK is pressed, which is why mDelPosition is set
                        // on every long press before show.
                        if (dialog == null) {
                            dialog = new MyDialog(getActivity(), R.style.TransparentDialog);
                            dialog.setMsg(MRadarUtil.getString(getActivity(), R.string.personal_del_feed));
                            dialog.setListener(new MyDialog.TVOnClickListener() {

                                @Override
                                public void onSureListener() {
                                    delFeed(mDelPosition - 2);
                                    dialog.dismiss();
                                }

                                @Override
                                public void onCancelListener() {
                                    dialog.dismiss();
                                }
                            });
                        }
                        mDelPosition = position;
                        dialog.show();
                    }
                    // Returns false, so the long press is not reported as consumed.
                    return false;
                }
            });


            mLayoutMyMusic.setOnScrollListener(new LocatableScrollView.OnScrollListener() {
                @Override
                public void onScroll(int scrollY) {
                    // Reads the scroll view's own offset and moves the header frame by the same
                    // amount, keeping the music page and the frame aligned, and remembers it for
                    // tab switches.
                    mScrollYMusic = mLayoutMyMusic.getScrollY();
                    mFrame.scrollTo(0, mScrollYMusic);
                }
            });
        } else {
            // A cached root may still be attached to the previous container; it has to be detached
            // because a view can have only one parent.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }

        // Registered on every view creation, so ActivityMain sends its callbacks to this instance.
        ActivityMain.getInstance().setListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        PlayerManager.getInstance().setPlayEngineListener(this, 11);
        MsgManager.registerObserver(this);

        // The order matters: refushView fills the header from the cached login fields first, then
        // getInfo and refresh fetch fresh data that may call refushView again and replace the
        // list.
        refushView();
        updateNewMsg();
        getInfo();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        MsgManager.unregisterObserver(this);
    }

    /**
     * 刷新动态数据
     */
    private void refresh() {
        // With no UID the list is emptied instead of fetched, so a logged-out screen shows the
        // empty view.
        if (TextUtils.isEmpty(MRadar.Login.UID)) {
            mTopics.clear();
            mNewsListAdaptor.notifyDataSetChanged();
        } else {

            //上一次刷新的时间
            starttime = MRadarUtil.getPersonalRefreshLastTime(getActivity());
            //获取当前时间
            endtime = System.currentTimeMillis();
            Logger.e("s e", "starttime:" + starttime + "\nendtime:" + endtime);
            // Allows at most one fetch per minute: with the last success at 100,000 ms and now at
            // 130,000 ms the gap is 30,000, so nothing is sent and the cached rows stay.
            if ((endtime - starttime) >= 60 * 1000) {
                RequestParams urlParams = new RequestParams();
                urlParams.put("token", MRadar.Login.TOKEN);
                urlParams.put("count", "10");
                urlParams.put("type", "myself");
                RequestParams postParams = new RequestParams();
                postParams.put("uid", MRadar.Login.UID);
                MRadarRestClient.post(URL_GET_FEED, urlParams, postParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        int status = response.optInt("status");
                        // The UID is checked again on reply because login may have changed while
                        // the request was running.
                        if (!TextUtils.isEmpty(MRadar.Login.UID) && status == 0) {
                            MRadarUtil.LoginUtil.checkLogin(getActivity(), response);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // The refresh time is saved only on a list reply, so failed or object
                        // replies do not start the one-minute wait.
                        MRadarUtil.savePersonalRefreshLastTime(getActivity(), System.currentTimeMillis());
                        List<OrmTopicMe> list = TopicUtil.parseAndSaveTopicJSON(response, OrmTopicMe.class);
                        // The first page replaces both the list and the table, so the next
                        // onCreate starts from this page.
                        mTopics.clear();
                        mTopics.addAll(list);
                        try {
                            // The table is cleared and then saved; if either step throws, the list
                            // in memory has still been replaced.
                            mSocialHelperAware.getHelper(MRadar.Login.UID).clearTable(OrmTopicMe.class);
                            mSocialHelperAware.getHelper(MRadar.Login.UID).saveMeTopicsInBatchTasks(list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mNewsListAdaptor.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.loadfail), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.loadfail), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                        // Together with onStart, this brackets the request so refreshAgain can
                        // tell whether a fetch is still running.
                        isRefresh = false;
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        isRefresh = true;
                    }
                });
            }
        }
    }

    private void initMyMusicViews(View view) {
        linear_music_local = (LinearLayout) view.findViewById(R.id.personal_music_local);
        linear_music_download = (LinearLayout) view.findViewById(R.id.personal_music_download);
        linear_music_fav = (LinearLayout) view.findViewById(R.id.personal_music_favorite);
        linear_music_songmenu = (LinearLayout) view.findViewById(R.id.personal_music_songlist);
        // Outside isCH the download and song-list rows are hidden, though their click listeners
        // are still set below.
        if (!MRadarUtil.isCH(getActivity())) {
            linear_music_download.setVisibility(View.GONE);
            linear_music_songmenu.setVisibility(View.GONE);
        }
        linear_music_local.setOnClickListener(this);
        linear_music_download.setOnClickListener(this);
        linear_music_fav.setOnClickListener(this);
        linear_music_songmenu.setOnClickListener(this);

        tv_num_local = (TextView) view.findViewById(R.id.tv_num_local);
        tv_num_down = (TextView) view.findViewById(R.id.tv_num_down);
        tv_num_fav = (TextView) view.findViewById(R.id.tv_num_fav);
        tv_num_songlist = (TextView) view.findViewById(R.id.tv_num_songlist);
    }

    // UID是否为空
    private void refushView() {
        // Login fields are shown only when both UID and NAME are set; with a UID but no name the
        // header keeps its earlier content.
        if (!TextUtils.isEmpty(MRadar.Login.UID)) {
            if (!TextUtils.isEmpty(MRadar.Login.NAME)) {
                AppMRadar.getInstance().getFinalBitmap().display(iv_icon, MRadarUtil.LoginUtil.getIconUrl());
                tv_name.setText(MRadar.Login.NAME);
                tv_idesc.setText(MRadar.Login.IDESC);
                iv_sex.setVisibility(View.VISIBLE);
                // GENDER 0 shows the male icon and 1 the female one; any other value leaves the
                // background as it was.
                switch (MRadar.Login.GENDER) {
                    case 0:
                        iv_sex.setBackgroundResource(R.drawable.personal_male);
                        break;
                    case 1:
                        iv_sex.setBackgroundResource(R.drawable.personal_female);
                        break;
                    default:
                        break;
                }
            }
            try {
                // Each count is the row count of its table, followed by the songmenu_shou suffix;
                // a failed favourite count shows 0.
                long num_fav = playlistHelper.getFavouriteDao().countOf();
                Logger.e("num_fav", num_fav + "/////");
                tv_num_fav.setText(num_fav + MRadarUtil.getString(getActivity(), R.string.songmenu_shou));
            } catch (SQLException e) {
                e.printStackTrace();
                Logger.e("num_fav", "error/////");
                tv_num_fav.setText(0 + MRadarUtil.getString(getActivity(), R.string.songmenu_shou));
            }
        } else {
            tv_name.setText(MRadarUtil.getString(getActivity(), R.string.personal_notlogin));
            tv_idesc.setText(MRadarUtil.getString(getActivity(), R.string.app_sign));
            iv_sex.setVisibility(View.GONE);
            iv_icon.setBackgroundResource(R.drawable.user_icon);
            mTvFanCount.setText("0");
            mTvFavCount.setText("0");
            mTvFollowCount.setText("0");
            tv_num_fav.setText(0 + MRadarUtil.getString(getActivity(), R.string.songmenu_shou));
        }
        try {
            // The local, song-list and download counts are read whether or not a user is logged
            // in; a failed local or song-list count leaves the earlier text.
            long num_local = playlistHelper.getDao_local().countOf();
            tv_num_local.setText(num_local + MRadarUtil.getString(getActivity(), R.string.songmenu_shou));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            long num_songlist = playlistHelper.getSongMenuDao().countOf();
            tv_num_songlist.setText(num_songlist + MRadarUtil.getString(getActivity(), R.string.songmenu_ge));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            // download_helper is first obtained here, and onDestroy later closes it.
            download_helper = DownloadEntryHelper.getHelper(getActivity());
            long num_down = download_helper.getDaoDownloadEntry().countOf();
            tv_num_down.setText(num_down + MRadarUtil.getString(getActivity(), R.string.songmenu_shou));
        } catch (SQLException e) {
            e.printStackTrace();
            tv_num_down.setText(0 + MRadarUtil.getString(getActivity(), R.string.songmenu_shou));
        }
    }

    /**
     * 获取用户简介
     */
    private void getInfo() {
        // Without a UID this only shows the login prompt and sends no request.
        if (TextUtils.isEmpty(MRadar.Login.UID))
            MRadarUtil.show(getActivity(), R.string.login_login);
        else
            MRadarRestClient.get(URL_GET_DISPLAY_INFO + "?obj_uid=" + MRadar.Login.UID, null,
                    new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, final Header[] headers, final String responseString) {
                            // saveLoginInfo runs first so the NAME check sees the fresh profile;
                            // an empty name sends the user to the info screen to fill it in.
                            MRadarUtil.LoginUtil.saveLoginInfo(getActivity(), responseString);
                            if (TextUtils.isEmpty(MRadar.Login.NAME)) {
                                ActivityLoginInfo.toActivityLoginInfo(getActivity());
                            } else {
                                refushView();
                                try {
                                    // The follow, fan and collect counts come as strings from the
                                    // same reply; a parse failure leaves the old counts on screen.
                                    JSONObject response = new JSONObject(responseString);
                                    mTvFollowCount.setText(response.optString("following_cnt"));
                                    mTvFanCount.setText(response.optString("followed_by_cnt"));
                                    mTvFavCount.setText(response.optString("collect_cnt"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Logger.e("responseString", responseString);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Logger.e("responseString", responseString);
                        }
                    });
    }

    /**
     * Toggles the user's collect on a feed row: a loved row is posted to uncollect, any other to
     * collect, with the progress dialog shown until the request finishes.
     */
    private void clickTotalLoved(final OrmTopic topic) {
        progress.show();
        Log.e(TAG, "onTotalLovedClicked fid = " + topic.getTopicID());

        RequestParams urlParams = new RequestParams();
        urlParams.put("token", MRadar.Login.TOKEN);
        urlParams.put("type", "feed");
        urlParams.put("obj_id", String.valueOf(topic.getTopicID()));
        RequestParams postParams = new RequestParams();
        postParams.put("uid", MRadar.Login.UID);
        if (topic.isLoved()) {
            MRadarRestClient.post(URL_UNCOLLECT, urlParams, postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e(TAG, "onSuccess = " + response.toString());
                    progress.dismiss();
                    // Status 0 goes to checkLogin, 1 means the change was accepted, and any other
                    // value shows the failure toast.
                    int status = response.optInt("status");
                    if (status == 0) {
                        MRadarUtil.LoginUtil.checkLogin(getActivity(), response);
                    } else if (status == 1) {
                        // included in the favorites buttons, click on the
                        // cancel favorites button
                        topic.setTotalLoved(topic.getTotalLoved() - 1);
                        topic.setLoved(false);
                        try {
                            // Saves the changed row; the cast holds because mTopics is filled only
                            // with OrmTopicMe rows, from the table in onCreate and from parsing
                            // with OrmTopicMe.class.
                            mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicMe()
                                    .update((OrmTopicMe) topic);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        mNewsListAdaptor.notifyDataSetChanged();
                        MRadarUtil.show(getActivity(), R.string.dosuccess);
                    } else {
                        MRadarUtil.show(getActivity(), R.string.dofail);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e(TAG, "onFailure statusCode = " + statusCode);
                    MRadarUtil.show(getActivity(), R.string.dofail);
                    progress.dismiss();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // onFinish dismisses again for every outcome, so the dialog is closed even on
                    // the paths that do not dismiss it themselves.
                    progress.dismiss();
                }
            });
        } else {
            MRadarRestClient.post(URL_COLLECT, urlParams, postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e(TAG, "onSuccess = " + response.toString());
                    progress.dismiss();
                    int status = response.optInt("status");
                    if (status == 0) {
                        MRadarUtil.LoginUtil.checkLogin(getActivity(), response);
                    } else if (status == 1) {
                        // not in favaorites button, click on the
                        // favorites button
                        topic.setTotalLoved(topic.getTotalLoved() + 1);
                        topic.setLoved(true);

                        // The count has gone up by one, so 5 becomes 6, and the row is saved to
                        // the table in the same way as in uncollect.
                        try {
                            mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicMe()
                                    .update((OrmTopicMe) topic);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        mNewsListAdaptor.notifyDataSetChanged();
                        MRadarUtil.show(getActivity(), R.string.dosuccess);
                    } else {
                        MRadarUtil.show(getActivity(), R.string.dofail);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e(TAG, "onFailure statusCode = " + statusCode);
                    MRadarUtil.show(getActivity(), R.string.dofail);
                    progress.dismiss();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    progress.dismiss();
                }
            });
        }
    }

    private void clickTotalComments(OrmTopic topic) {
        // Opens the comment screen with the topic id as a string and the kind "feed".
        ActivityComment.toCommentSong(getActivity(), String.valueOf(topic.getTopicID()), "feed");
    }

    private void clickArtwork(OrmTopic topic) {
        // Outside isCH the floating controller is shown as soon as playback is asked for, before
        // the player reports a start.
        if (!MRadarUtil.isCH(getActivity()) && !MRadarUtil.isCH(getActivity())) {
            mIvFloatingController.setVisibility(View.VISIBLE);
        }
        try {
            // A tap on the topic that is already playing pauses it; every other case replaces the
            // playlist with a one-track list for this topic and plays it.
            if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
                MusicTrack curTrack = AppMRadar.getInstance().getIPlayerService().getPlaylist().getSelectedTrack();
                if (curTrack.getTopicID().equals(topic.getTopicID())) {
                    AppMRadar.getInstance().getIPlayerService().pause();
                } else {
                    // mCurPlayingTopicID is set before play so that the track callbacks that
                    // follow match this row.
                    mCurPlayingTopicID = topic.getTopicID();
                    MusicTrack track = new MusicTrack();
                    track.setMusicID(topic.getMusicID());
                    track.setTopicID(topic.getTopicID());
                    track.setTitle(topic.getTitle());
                    track.setArtist(topic.getArtist());
                    Playlist playlist = new Playlist();
                    playlist.addTrack(track);
                    PlayerManager.getInstance().setPlaylist(playlist);
                    AppMRadar.getInstance().getIPlayerService().play();
                }
            } else {
                mCurPlayingTopicID = topic.getTopicID();
                MusicTrack track = new MusicTrack();
                track.setMusicID(topic.getMusicID());
                track.setTopicID(topic.getTopicID());
                track.setTitle(topic.getTitle());
                track.setArtist(topic.getArtist());
                Playlist playlist = new Playlist();
                playlist.addTrack(track);
                PlayerManager.getInstance().setPlaylist(playlist);
                AppMRadar.getInstance().getIPlayerService().play();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The position is an mTopics index, already shifted past the two headers by the caller.
     */
    private void delFeed(final int position) {
        RequestParams postParams = new RequestParams();
        // The feed id is read now, but the row is looked up by the same position again when the
        // reply arrives.
        postParams.add("fid", mTopics.get(position).getTopicID() + "");
        postParams.add("uid", MRadar.Login.UID);
        RequestParams urlParams = new RequestParams();
        urlParams.add("token", MRadar.Login.TOKEN);

        MRadarRestClient.post(URL_DEL, urlParams, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                Logger.e(TAG, responseString + "");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Acts only when checkLogin accepts the reply. On status 1 the row is deleted from
                // the table first and removed from the list only if that worked, so the list and
                // the cache stay in step.
                if (MRadarUtil.LoginUtil.checkLogin(getActivity(), response)) {
                    try {
                        if (response.getInt("status") == 1) {
                            try {
                                mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicMe().deleteById(
                                        mTopics.get(position).getTopicID());
                            } catch (SQLException e) {
                                e.printStackTrace();
                                MRadarUtil.show(getActivity(), R.string.dofail);
                                return;
                            }
                            mTopics.remove(position);

                            mNewsListAdaptor.notifyDataSetChanged();
                            MRadarUtil.show(getActivity(), R.string.dosuccess);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any other status, or a reply without a status field, ends here with the
                    // failure toast.
                    MRadarUtil.show(getActivity(), R.string.dofail);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MRadarUtil.show(getActivity(), R.string.dofail);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }

            @Override
            public void onStart() {
                super.onStart();
                // progress is normally built in onCreateView; this only creates it when it is
                // missing.
                if (progress == null) {
                    progress = new ProgressDialog(getActivity());
                    progress.setMessage(MRadarUtil.getString(getActivity(), R.string.loading)); // Setting
                    // Message
                    progress.setCancelable(true);// true,后退键可取消进度条
                }
                progress.show();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Closes the database helpers opened in onCreate and refushView and releases the per-user
        // access; download_helper exists only once refushView has run.
        super.onDestroy();
        playlistHelper.close();
        playlistHelper = null;
        download_helper.close();
        download_helper = null;
        mSocialHelperAware.release();
    }

    @Override
    public void onClick(View v) {
        // Clicks within 500 ms of the last accepted one are dropped: a click at 1,000 ms sets
        // start, one at 1,300 ms is ignored, and one at 1,600 ms goes through.
        if ((System.currentTimeMillis() - start) >= 500) {
            start = System.currentTimeMillis();
            // Each case either opens a screen itself or sets intent, which is started once after
            // the switch.
            Intent intent = null;
            switch (v.getId()) {
                case R.id.floating_controller:
                    try {
                        // Pauses only when the track playing is the topic started from this
                        // screen; otherwise the tap does nothing.
                        if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
                            MusicTrack curTrack = AppMRadar.getInstance().getIPlayerService().getPlaylist()
                                    .getSelectedTrack();
                            if (curTrack.getTopicID().equals(mCurPlayingTopicID)) {
                                AppMRadar.getInstance().getIPlayerService().pause();
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.return_top:
                    // Turns stack-from-bottom on and then off again so the list lays out afresh
                    // from its first row, with the flag left false.
                    if (!mNewsListView.isStackFromBottom()) {
                        mNewsListView.setStackFromBottom(true);
                    }
                    mNewsListView.setStackFromBottom(false);
                    break;
                case R.id.icon:
                    if (TextUtils.isEmpty(MRadar.Login.UID)) {
                        ActivityLogin.toActivity(getActivity());
                    } else {
                        ActivityLoginInfo.toActivityLoginInfo(getActivity());
                        MobclickAgent.onEvent(getActivity(), "personal_icon");

                    }
                    break;
                case R.id.personal_follow:
                    ActivityFollowList.toActivity(getActivity(), MRadar.Login.UID, MRadar.Login.NAME);
                    break;
                case R.id.personal_fan:
                    ActivityFanList.toActivity(getActivity(), MRadar.Login.UID, MRadar.Login.NAME);

                    break;
                case R.id.personal_favorite:
                    ActivityFavShare.toActivityFavShare(getActivity(), MRadar.Login.UID);
                    break;
                case R.id.msg:
                    // The message list needs a login; without a UID the login screen opens along
                    // with a prompt.
                    if (!TextUtils.isEmpty(MRadar.Login.UID))
                        intent = new Intent(getActivity(), ActivityMessageList.class);
                    else {
                        ActivityLogin.toActivity(getActivity());
                        MRadarUtil.show(getActivity(), R.string.login_login);
                    }
                    break;
                case R.id.personal_music_local:
                    intent = new Intent(getActivity(), ActivityLocalList.class);
                    break;
                case R.id.personal_music_download:
                    intent = new Intent(getActivity(), ActivityDownload.class);
                    // The download screen is opened with downloaded set to false.
                    intent.putExtra("downloaded", false);
                    break;
                case R.id.personal_music_favorite:
                    // Favourites need a login; without a UID only the prompt is shown and no
                    // screen opens.
                    if (!TextUtils.isEmpty(MRadar.Login.UID))
                        intent = new Intent(getActivity(), ActivityFavourite.class);
                    else
                        MRadarUtil.show(getActivity(), R.string.login_login);
                    break;
                case R.id.personal_music_songlist:
                    intent = new Intent(getActivity(), ActivitySongMenu.class);
                    break;
                default:
                    break;
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Serves the fixed page views. Each view is its own key, so instantiateItem adds and returns
     * the same object and isViewFromObject compares by identity.
     */
    class PersonalPagerAdapter extends PagerAdapter {
        private List<View> mPages;

        public PersonalPagerAdapter(List<View> pages) {
            this.mPages = pages;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page from the pager, but the view stays in mPages so it can be added
            // again later.
            container.removeView(mPages.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mPages.get(position));
            return mPages.get(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Switching tabs sets the title and restores that tab's saved frame offset, such as 40 px
        // on the feed page and 0 on the music page.
        if (position == 0) {
            mTvTitle.setText(R.string.personal_tab_my_news);
            mFrame.scrollTo(0, mScrollYNews);
        } else if (position == 1) {
            mTvTitle.setText(R.string.personal_tab_my_music);
            mFrame.scrollTo(0, mScrollYMusic);
        }
    }

    @Override
    public void onMsgUpdate() {
        updateNewMsg();
    }

    private void updateNewMsg() {
        try {
            // The badge shows when any stored message has read set to false; a failed query leaves
            // it as it was.
            List<OrmMsg> list = mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoMsg().queryForEq("read", false);
            mIvIncomingMsg.setVisibility(list.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrackStart(MusicTrack track) {
        try {
            // Acts only for the topic started here: outside isCH it shows the floating controller,
            // and inside isCH it opens the float window unless the screen is paused. Any exception
            // is swallowed.
            if (track.getTopicID().equals(mCurPlayingTopicID)) {
                if (!MRadarUtil.isCH(getActivity())) {
                    mIvFloatingController.setVisibility(View.VISIBLE);
                } else if (!isPause) {
                    AppMRadar.getInstance().showFloatWindow(MRadarUtil.getDoresoMusicTrack(track));
                }
                mNewsListAdaptor.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onTrackPause(final MusicTrack track) {
        // Posted to the UI thread so the view changes run there; the adapter refresh happens for
        // any track, not only the matching one.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (track.getTopicID().equals(mCurPlayingTopicID))
                    mIvFloatingController.setVisibility(View.INVISIBLE);
                mNewsListAdaptor.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onTrackStop(MusicTrack track) {
        try {
            // Hides the controller only for the topic started here, while still refreshing the
            // rows for any track.
            if (track.getTopicID().equals(mCurPlayingTopicID)) {
                mIvFloatingController.setVisibility(View.INVISIBLE);
            }
            mNewsListAdaptor.notifyDataSetChanged();
        } catch (Exception e) {
        }

    }

    @Override
    public void onTrackResume(MusicTrack track) {
        try {
            // Shows the controller again only for the topic started here and only outside isCH.
            if (track.getTopicID().equals(mCurPlayingTopicID) && !MRadarUtil.isCH(getActivity())) {
                mIvFloatingController.setVisibility(View.VISIBLE);
            }
            mNewsListAdaptor.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrackBuffering(int percent) {

    }

    @Override
    public void onTrackProgress(long miliSeconds) {

    }

    @Override
    public boolean onTrackError(int errorCode, MusicTrack track) {
        // On the UI thread it refreshes the rows, hides the controller and shows the load failure
        // message, whatever track failed.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNewsListAdaptor.notifyDataSetChanged();
                mIvFloatingController.setVisibility(View.INVISIBLE);
                MRadarUtil.show(getActivity(), R.string.loadfail);
            }
        });
        return true;
    }

    @Override
    public void onTrackPreparing(MusicTrack track) {
    }

    @Override
    public void onTrackPrepared(MusicTrack track) {
        // 上报听歌人数的次数
        MRadarUtil.CountUtil.sendCountUpdata("listen", String.valueOf(track.getTopicID()));

        // Bumps the listen count of every row whose id matches mCurPlayingTopicID rather than the
        // prepared track's id, so each copy of the same topic rises by one.
        Iterator<OrmTopic> iter = mTopics.iterator();
        OrmTopic toppic;
        while (iter.hasNext()) {
            toppic = iter.next();
            if (toppic.getTopicID().equals(mCurPlayingTopicID)) {
                toppic.setTotalListened(toppic.getTotalListened() + 1);
            }
        }
        mNewsListAdaptor.notifyDataSetChanged();
    }

    @Override
    public void onTrackCached(MusicTrack track) {

    }

    @Override
    public boolean onBackListener() {
        return false;
    }

    @Override
    public boolean isRecord() {
        return false;
    }

    @Override
    public void refreshAgain() {
        // While a fetch is running only the loading message shows; otherwise refresh runs, still
        // subject to its one-minute limit.
        if (!isRefresh) {
            refresh();
        } else {
            MRadarUtil.show(getActivity(), R.string.loading_feedback);
        }
    }
}
