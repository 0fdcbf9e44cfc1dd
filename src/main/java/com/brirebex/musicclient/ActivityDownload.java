/*
 * Shows the user's song downloads on two swipeable pages: one for entries still in progress and
 * one for finished entries. Each page is backed by a list adapter over the download manager's
 * entry lists. Row taps, bulk buttons and confirmation dialogs call into the download manager. The
 * activity registers itself as that manager's observer, so each state change comes back as a
 * callback that refreshes the lists and both tab labels on the UI thread. Progress ticks skip the
 * full refresh: maps ties each entry's md5 to the row holder showing it, and only that row's
 * progress text is rewritten. The boolean "downloaded" intent extra picks the starting page, both
 * at creation and when a new intent arrives.
 */
package com.brirebex.musicclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.download.DownloadManager;
import com.brirebex.musicclient.download.DownloadObserver;
import com.brirebex.musicclient.orm.download.DownloadEntryHelper;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.MyDialog;
import com.brirebex.musicclient.widget.MyDialog.TVOnClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The activity serves as three listeners at once: the click listener for the back button and both
 * tabs, the page listener that recolors the tabs, and the registered download observer.
 */
public class ActivityDownload extends ActivityBase implements OnClickListener,
        OnPageChangeListener, DownloadObserver
{
    public static final String TAG = "ActivityDownload";
    private TextView mTvDownloading;
    private TextView mTvDownloaded;

    private ViewPager mViewPager;
    /**
     * Holds the two prebuilt pages. Index 0 is the in-progress list and index 1 the finished list;
     * the tab handlers and the "downloaded" extra rely on this order.
     */
    private ArrayList<View> mPageList;
    private DownloadViewPagerAdapter mViewPagerAdapter;

    private ListView mDownloadingList;
    private DownloadingListAdapter mDownloadingAdapter;
    private ListView mDownloadedList;
    private DownloadedListAdapter mDownloadedAdapter;

    private LinearLayout mLayoutDownloadedRemove;
    private LinearLayout mLayoutDownloadingStart;
    private LinearLayout mLayoutDownloadingStop;
    private LinearLayout mLayoutDownloadingRemove;

    private Context mContext;

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A missing extra reads as false, so an intent without it lands on the in-progress page.
        // Passing false to setCurrentItem switches pages without the slide animation.
        boolean downloaded = intent.getBooleanExtra("downloaded", false);
        Log.e(TAG, "onNewIntent downloaded = " + downloaded);
        if (downloaded)
        {
            mViewPager.setCurrentItem(1, false);
        }
        else
        {
            mViewPager.setCurrentItem(0, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        mContext = this;
        setContentView(R.layout.activity_download);

        // The helper obtained here is closed in onDestroy.
        mHelper = DownloadEntryHelper.getHelper(this);

        // 设置listener
        findViewById(R.id.back).setOnClickListener(this);
        mTvDownloading = (TextView) findViewById(R.id.tab_downloading);
        mTvDownloading.setOnClickListener(this);
        mTvDownloaded = (TextView) findViewById(R.id.tab_downloaded);
        mTvDownloaded.setOnClickListener(this);

        // 设置ViewPager
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // 设置viewpager要显示的View
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated with attachToRoot false because the pager adapter adds and removes these views
        // itself in instantiateItem and destroyItem.
        View view1 = mInflater.inflate(R.layout.tabview_personal_downloading, mViewPager, false);
        View view2 = mInflater.inflate(R.layout.tabview_personal_downloaded, mViewPager, false);
        mPageList = new ArrayList<View>(2);
        mPageList.add(view1);
        mPageList.add(view2);
        // 设置viewPager的适配器
        mViewPagerAdapter = new DownloadViewPagerAdapter(mPageList);
        mViewPager.setAdapter(mViewPagerAdapter);
        // viewpager增加监听器
        mViewPager.setOnPageChangeListener(this);
        // 设置当前的页面为第一页
        mViewPager.setCurrentItem(0);
        // updateTabs reads the pager's current item, so it must run after the adapter is set and a
        // page is chosen. It fills both tab labels with their counts before either list is built.
        updateTabs();

        // 进行中列表
        mDownloadingList = (ListView) view1.findViewById(R.id.listview);
        // The adapter keeps the list reference it gets and reads size and items from it on every
        // refresh. The observer callbacks below only call notifyDataSetChanged, so the rows show
        // whatever that list holds at that moment.
        mDownloadingAdapter = new DownloadingListAdapter(DownloadManager.getInstance(mContext).getDownloadingEntrys());
        mDownloadingList.setAdapter(mDownloadingAdapter);
        mDownloadingList.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                // The entry is looked up again from the manager by row index at click time rather
                // than taken from the adapter. A paused entry resumes; waiting and downloading
                // entries both pause; any other state does nothing.
                OrmDownloadEntry item = DownloadManager.getInstance(mContext).getDownloadingEntrys().get(position);
                // 0: paused, 3: waiting, 2: downloading
                if (item.getDownloadState() == 0)
                {
                    DownloadManager.getInstance(mContext).resume(mContext, item);
                }
                else if (item.getDownloadState() == 3)
                {
                    DownloadManager.getInstance(mContext).pause(mContext, item);
                }
                else if (item.getDownloadState() == 2)
                {
                    DownloadManager.getInstance(mContext).pause(mContext, item);
                }
            }
        });

        // 全部开始/全部暂停/全部删除
        mLayoutDownloadingStart = (LinearLayout) view1.findViewById(R.id.start);
        mLayoutDownloadingStart.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DownloadManager.getInstance(mContext).startDownloadAll(mContext);
            }
        });
        mLayoutDownloadingStop = (LinearLayout) view1.findViewById(R.id.stop);
        mLayoutDownloadingStop.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DownloadManager.getInstance(mContext).pauseDownloadAll(mContext);
            }
        });
        mLayoutDownloadingRemove = (LinearLayout) view1.findViewById(R.id.remove);
        mLayoutDownloadingRemove.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removing every in-progress entry waits for confirmation. Both buttons dismiss
                // the dialog, and only the sure button calls the manager.
                final MyDialog dialog = new MyDialog(mContext, R.style.TransparentDialog);
                dialog.setMsg(getString(R.string.download_remove_all_downloading));
                dialog.setListener(new TVOnClickListener()
                {
                    @Override
                    public void onSureListener()
                    {
                        DownloadManager.getInstance(mContext).removeDownloadingAll(mContext);
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancelListener()
                    {
                        dialog.dismiss();
                    }

                });
                dialog.show();
            }
        });

        // 获取数据
        mDownloadedList = (ListView) view2.findViewById(R.id.listview);
        mDownloadedAdapter = new DownloadedListAdapter(DownloadManager.getInstance(mContext).getDownloadedEntrys());
        mDownloadedList.setAdapter(mDownloadedAdapter);
        mDownloadedList.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                // 传递一个track!
                OrmDownloadEntry item = DownloadManager.getInstance(mContext).getDownloadedEntrys().get(position);

                // Opens the single-track screen for the finished entry, converting it to a track
                // object first. The application context is passed rather than the activity.
                ActivitySingle_CH.toActivitySingle(getApplicationContext(),
                        MRadarUtil.getDoresoMusicTrack(item));
            }
        });
        // 全部删除
        mLayoutDownloadedRemove = (LinearLayout) view2.findViewById(R.id.remove);
        mLayoutDownloadedRemove.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final MyDialog dialog = new MyDialog(mContext, R.style.TransparentDialog);
                dialog.setMsg(getString(R.string.download_remove_all_downloaded));
                dialog.setListener(new TVOnClickListener()
                {
                    @Override
                    public void onSureListener()
                    {
                        DownloadManager.getInstance(mContext).removeDownloadedAll(mContext);
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancelListener()
                    {
                        dialog.dismiss();
                    }

                });
                dialog.show();
            }
        });

        // Registration happens only after both list adapters exist, since every observer callback
        // touches at least one of them. It is undone in onDestroy.
        DownloadManager.getInstance(this).registerDownloadObserver(this);

        // The initial page is chosen last. If it differs from the page already shown,
        // onPageSelected fires and updateTabs recolors the tabs.
        boolean downloaded = getIntent().getBooleanExtra("downloaded", false);
        Log.e(TAG, "downloaded = " + downloaded);
        if (downloaded)
        {
            mViewPager.setCurrentItem(1, false);
        }
        else
        {
            mViewPager.setCurrentItem(0, false);
        }
    }

    /**
     * Rewrites both tab labels and colors from the manager's current list sizes and the pager's
     * current page. Each label string is a format that takes the count as its one argument, so
     * with 3 entries in progress the first tab shows that text with 3 filled in. The tab for the
     * current page gets the selected background with white text, and the other tab gets the
     * unselected background with black text. With page 1 current, the downloaded tab is
     * highlighted and the downloading tab is not.
     */
    private void updateTabs()
    {
        int downloadingTotal = DownloadManager.getInstance(mContext).getDownloadingEntrys().size();
        String tab = getResources().getString(R.string.personal_download_tab_downloading);
        mTvDownloading.setText(String.format(tab, downloadingTotal));
        int id = mViewPager.getCurrentItem() == 0 ? R.color.personal_download_page_selected
                : R.color.personal_download_page_unselected;
        mTvDownloading.setBackgroundColor(getResources().getColor(id));
        id = mViewPager.getCurrentItem() == 0 ? R.color.white : R.color.black;
        mTvDownloading.setTextColor(getResources().getColor(id));

        int downloadedTotal = DownloadManager.getInstance(mContext).getDownloadedEntrys().size();
        tab = getResources().getString(R.string.personal_download_tab_downloaded);
        mTvDownloaded.setText(String.format(tab, downloadedTotal));
        id = mViewPager.getCurrentItem() == 1 ? R.color.personal_download_page_selected
                : R.color.personal_download_page_unselected;
        mTvDownloaded.setBackgroundColor(getResources().getColor(id));
        id = mViewPager.getCurrentItem() == 1 ? R.color.white : R.color.black;
        mTvDownloaded.setTextColor(getResources().getColor(id));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mHelper.close();
        // Deregistering stops the manager from calling back into this activity after it is
        // destroyed, where the callbacks would post work against its views.
        DownloadManager.getInstance(this).deregisterDownloadObserver(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.back:
            finish();
            break;
        case R.id.tab_downloading:
            // true animates the slide; onPageSelected then updates the tabs.
            mViewPager.setCurrentItem(0, true);
            break;
        case R.id.tab_downloaded:
            mViewPager.setCurrentItem(1, true);
            break;
        default:
            break;
        }
    }

    private DownloadEntryHelper mHelper;

    @Override
    public void onPageScrollStateChanged(int arg0)
    {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
    }

    @Override
    public void onPageSelected(int arg0)
    {
        // Called for every page change, whether it comes from a swipe, a tab tap or an intent, so
        // the tab colors follow the visible page.
        updateTabs();
    }

    /**
     * Serves the two fixed page views built in onCreate instead of creating pages on demand. Each
     * page view is its own key object, which is why isViewFromObject compares by identity.
     * destroyItem only detaches the view: the stored view, its list and its adapter survive and
     * are reattached when the pager asks for that position again.
     */
    class DownloadViewPagerAdapter extends PagerAdapter
    {
        private List<View> mPages;

        public DownloadViewPagerAdapter(List<View> pages)
        {
            mPages = pages;
        }

        @Override
        public int getCount()
        {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView(mPages.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            container.addView(mPages.get(position));
            return mPages.get(position);
        }
    }

    @Override
    public void onDownloadStart(OrmDownloadEntry entry)
    {
        // Observer callbacks may arrive off the main thread, and views may only be touched on it.
        // runOnUiThread runs the block directly when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mDownloadingAdapter.notifyDataSetChanged();
                updateTabs();
            }
        });
    }

    @Override
    public void onDownloadEnd(OrmDownloadEntry entry)
    {
        // A finished entry moves from one list to the other, so both adapters refresh and both tab
        // counts are recomputed.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mDownloadingAdapter.notifyDataSetChanged();
                mDownloadedAdapter.notifyDataSetChanged();
                updateTabs();
            }
        });
    }

    @Override
    public void onDownloadPause(OrmDownloadEntry entry)
    {
        // Only the in-progress list is redrawn here; the tab counts are left as they are.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mDownloadingAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDownloadRemove(OrmDownloadEntry entry)
    {
        // A removal can affect either list, so both lists refresh along with the counts.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mDownloadingAdapter.notifyDataSetChanged();
                mDownloadedAdapter.notifyDataSetChanged();
                updateTabs();
            }
        });
    }

    @Override
    public void onDownloadProgress(final OrmDownloadEntry entry)
    {
        // Progress updates avoid a full list rebind. The holder bound to this entry is found in
        // maps by md5, and only its progress text is set. If no holder is mapped to that md5,
        // nothing changes, and the next bind reads progress from the entry itself.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                DownloadingListAdapter.ViewHolder holder = maps.get(entry.getMd5());
                if (holder != null)
                {
                    holder.progress.setText(entry.getProgressString());
                }
            }
        });
    }

    @Override
    public void onDownloadException(OrmDownloadEntry entry)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mDownloadingAdapter.notifyDataSetChanged();
                updateTabs();
            }
        });
    }

    @Override
    public void onDownloadWaiting(OrmDownloadEntry entry)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mDownloadingAdapter.notifyDataSetChanged();
                updateTabs();
            }
        });
    }

    /**
     * Binds the in-progress entries, one row each, and routes taps on a row's icon, progress text
     * and remove button to the manager. It also keeps maps current so progress callbacks can reach
     * the row for an entry.
     */
    class DownloadingListAdapter extends BaseAdapter
    {
        private ArrayList<OrmDownloadEntry> mList;

        public DownloadingListAdapter(ArrayList<OrmDownloadEntry> list)
        {
            mList = list;
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * The holder's position is read at click time, so a recycled row acts on the entry it
         * shows now. Only paused and waiting entries react to the icon; downloading rows hide the
         * icon.
         */
        private void onIconClicked(ViewHolder holder)
        {
            OrmDownloadEntry item = mList.get(holder.position);
            // 0: paused, 3: waiting
            if (item.getDownloadState() == 0)
            {
                DownloadManager.getInstance(mContext).resume(mContext, item);
            }
            else if (item.getDownloadState() == 3)
            {
                DownloadManager.getInstance(mContext).pause(mContext, item);
            }
        }

        /**
         * The progress text is visible only while an entry downloads, so tapping it pauses that
         * entry.
         */
        private void onProgressClicked(ViewHolder holder)
        {
            OrmDownloadEntry item = mList.get(holder.position);
            DownloadManager.getInstance(mContext).pause(mContext, item);
        }

        private void onRemoveClicked(ViewHolder holder)
        {
            // Ignores a tap on a row whose bound index is past the end of the list, as when
            // entries were removed before the list redrew.
            if (holder.position < mList.size())
            {
                OrmDownloadEntry item = mList.get(holder.position);
                DownloadManager.getInstance(mContext).remove(mContext, item);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Views and the listener are created only for a fresh row. The single listener
            // captures the holder rather than a position and tells the three clickable views apart
            // by id.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_downloading, parent, false);
                final ViewHolder holder = new ViewHolder();
                // -1 marks a holder that has never been bound, so the rebind step below knows
                // there is no old map key to drop.
                holder.position = -1;
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.progress = (TextView) convertView.findViewById(R.id.progress);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.artist = (TextView) convertView.findViewById(R.id.artist);
                holder.remove = (ImageView) convertView.findViewById(R.id.remove);
                OnClickListener listener = new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        switch (v.getId())
                        {
                        case R.id.icon:
                            onIconClicked(holder);
                            break;
                        case R.id.progress:
                            onProgressClicked(holder);
                            break;
                        case R.id.remove:
                            onRemoveClicked(holder);
                            break;
                        default:
                            break;
                        }
                    }
                };
                holder.icon.setOnClickListener(listener);
                holder.progress.setOnClickListener(listener);
                holder.remove.setOnClickListener(listener);
                convertView.setTag(holder);
            }

            // Before rebinding, drop the map key of the entry this recycled holder showed last, or
            // progress for that entry would keep writing into a row that now shows another song.
            // -1 means the holder has never been bound. The key is dropped only while it still
            // maps to this holder, as the entry may show in another row by now.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder.position != -1)
            {
                maps.remove(holder.md5, holder);
            }
            holder.position = position;
            OrmDownloadEntry item = mList.get(position);
            holder.md5 = item.getMd5();
            // put replaces any holder already mapped to this md5. If two rows showed the same
            // entry, only the last one bound would receive progress text.
            maps.put(item.getMd5(), holder);
            // 2: downloading, 0: paused, 3: waiting
            if (item.getDownloadState() == 2)
            {
                // INVISIBLE rather than GONE keeps the hidden view's space, so icon and progress
                // can swap in the same spot without shifting the row.
                holder.icon.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setText(item.getProgressString());
            }
            else if (item.getDownloadState() == 0)
            {
                holder.icon.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.icon.setImageResource(R.drawable.personal_download_pause_selector);
            }
            else if (item.getDownloadState() == 3)
            {
                holder.icon.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.icon.setImageResource(R.drawable.personal_download_wait_selector);
            }

            holder.title.setText(item.getTrackName());
            holder.artist.setText(item.getArtistName());
            return convertView;
        }

        /**
         * position is the adapter index at the last bind, and md5 is the key this holder was
         * stored under in maps; each bind overwrites both.
         */
        class ViewHolder
        {
            int position;
            String md5;
            ImageView icon;
            TextView progress;
            TextView title;
            TextView artist;
            ImageView remove;
        }
    }

    /**
     * Shared between getView, which binds holders to md5 keys, and onDownloadProgress, which reads
     * them inside runOnUiThread. The concurrent map provides the two-argument remove used when
     * rows are recycled.
     */
    private ConcurrentHashMap<String, DownloadingListAdapter.ViewHolder> maps = new ConcurrentHashMap<String, DownloadingListAdapter.ViewHolder>();

    /**
     * Binds finished entries with title, artist and album picture. Tapping either the picture or
     * the remove button removes the entry through the manager.
     */
    class DownloadedListAdapter extends BaseAdapter
    {
        private ArrayList<OrmDownloadEntry> mList;

        public DownloadedListAdapter(ArrayList<OrmDownloadEntry> list)
        {
            mList = list;
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        private void onRemoveClicked(ViewHolder holder)
        {
            // Uses the position stored at the last bind, so the entry removed is the one this row
            // shows.
            OrmDownloadEntry item = mList.get(holder.position);
            DownloadManager.getInstance(mContext).remove(mContext, item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_downloaded, parent, false);
                final ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.artist = (TextView) convertView.findViewById(R.id.artist);
                holder.remove = (ImageView) convertView.findViewById(R.id.remove);
                OnClickListener listener = new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        onRemoveClicked(holder);
                    }
                };
                holder.icon.setOnClickListener(listener);
                holder.remove.setOnClickListener(listener);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.position = position;
            OrmDownloadEntry item = mList.get(position);
            holder.title.setText(item.getTrackName());
            holder.artist.setText(item.getArtistName());

            // The album picture is requested from the app-wide bitmap loader using the entry's md5
            // as the image key and is displayed in the row's icon view.
            AppMRadar.getInstance().getFinalBitmap().display(
                    holder.icon,
                    "http://images.example/apptest/image/album?size=small&md5=" + item.getMd5());

            return convertView;
        }

        class ViewHolder
        {
            int position;
            ImageView icon;
            TextView title;
            TextView artist;
            ImageView remove;
        }
    }
}
