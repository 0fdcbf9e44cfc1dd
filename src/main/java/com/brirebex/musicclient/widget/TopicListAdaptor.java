/*
 * Shows a list of OrmTopic records in an Android list, inflating an item_hall_topic row only when
 * no recycled row is offered and then refilling it for each position. getView calls newView for a
 * missing row and always calls bindView. newView stores a ViewHolderTopic as the row's tag and
 * makes it the click handler of the tappable children. bindView writes the current position into
 * that holder, so onClick fetches the topic the row shows now and passes it to the
 * TopicItemClickListener given to setClickListener. The type chosen at construction decides the
 * row background and whether the follow icon can appear.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirebex.musicclient.AppMRadar;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.util.MRadar;

import java.util.List;

public class TopicListAdaptor extends BaseAdapter {
	public final static String TAG = "TopicListAdaptor";
	/**
	 * Row variants for the type argument: TYPE_SQUARE allows the follow icon, TYPE_PERSONAL adds a
	 * selectable background, and TYPE_OTHERS gets neither.
	 */
	public final static int TYPE_SQUARE = 0;
	public final static int TYPE_OTHERS = 1;
	public final static int TYPE_PERSONAL = 2;

	/**
	 * Kept by reference, so getCount, bindView and the holders read whatever the list holds at the
	 * moment they run.
	 */
	private List<? extends OrmTopic> mItems;
	private Context mContext;
	private TopicItemClickListener mListener;
	private int mType;

	public TopicListAdaptor(Context context, List<? extends OrmTopic> items,
			int type) {
		mContext = context;
		mItems = items;
		mType = type;
	}

	/**
	 * Until a listener is set, every onClick branch checks for null and does nothing.
	 */
	public void setClickListener(TopicItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * contentView must come from newView, because its tag is cast to ViewHolderTopic here.
	 */
	private void bindView(View contentView, Context context, int position) {
		OrmTopic topic = mItems.get(position);
		ViewHolderTopic holder = (ViewHolderTopic) contentView.getTag();
		// Recycled rows move between positions, so the holder's position is refreshed on every
		// bind for onClick to read.
		holder.mPosition = position;
		holder.mTvUserName.setText(topic.getUserName());
		holder.mTvPostTime.setText(TopicUtil.Unix2LocalStamp(context,
				topic.getPostTime()));

		// An original topic id of "0" hides the original block with GONE, which frees its space,
		// while the icon container turns INVISIBLE and keeps its space.
		if (topic.getOriginalTopicID().equals("0")) {
			holder.mLayoutOriginal.setVisibility(View.GONE);
			holder.linear_original_icon.setVisibility(View.INVISIBLE);
		} else {
			holder.mLayoutOriginal.setVisibility(View.VISIBLE);
			holder.linear_original_icon.setVisibility(View.VISIBLE);
			// The default icon is set first so a recycled row does not keep the previous topic's
			// picture until display supplies the new one.
			holder.mIvOriginalIcon
					.setBackgroundResource(R.drawable.user_icon);
			AppMRadar
					.getInstance()
					.getFinalBitmap()
					.display(holder.mIvOriginalIcon,
							topic.getOriginalIconUrl());

			holder.mTvOriginalUser.setText(topic.getOriginalUserName());
		}

		// The follow icon appears only in square lists and is hidden on the user's own topics; a
		// user id of 42 becomes "42" to compare with the login UID string.
		if (mType == TYPE_SQUARE) {
			try {
				if (MRadar.Login.UID.equals(topic.getUserID() + "")) {
					holder.mIvFollow.setVisibility(View.INVISIBLE);
				} else {
					holder.mIvFollow.setVisibility(View.VISIBLE);
					holder.mIvFollow
							.setImageResource(topic.isFollowed() ? R.drawable.topic_follow_yes
									: R.drawable.topic_follow_no);
				}
			} catch (Exception e) {
			}
		} else {

			holder.mIvFollow.setVisibility(View.INVISIBLE);
		}

		holder.mTvTitle.setText(topic.getTitle());
		holder.mTvArtist.setText(topic.getArtist());
		holder.mTvTotalListened.setText(TopicUtil.num2KString(topic
				.getTotalListened()));
		holder.mTvTotalLoved.setText(TopicUtil.num2KString(topic
				.getTotalLoved()));
		// The loved state is drawn as a left compound drawable, and the three zeros leave the
		// other sides without a drawable.
		holder.mTvTotalLoved
				.setCompoundDrawablesWithIntrinsicBounds(
						topic.isLoved() ? R.drawable.topic_loved_yes
								: R.drawable.topic_loved_no, 0, 0, 0);
		holder.mTvTotalShared.setText(TopicUtil.num2KString(topic
				.getTotalShared()));

		// Pause shows only while the player is playing and its current track matches this topic on
		// both topic id and music id; anything else shows play.
		try {
			MusicTrack track = AppMRadar.getInstance().getIPlayerService()
					.getCurTrack();
			if (AppMRadar.getInstance().getIPlayerService().isPlaying()
					&& track.getTopicID() == topic.getTopicID()
					&& track.getMusicID() == topic.getMusicID()) {
				holder.mIvCoverPlay.setImageResource(R.drawable.topic_pause);
			} else {
				holder.mIvCoverPlay.setImageResource(R.drawable.topic_play);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Placeholders are reset before loading for the same reason as the original icon: a reused
		// row would otherwise show the old images.
		holder.mIvUserIcon.setBackgroundResource(R.drawable.user_icon);
		holder.mIvC1Icon.setBackgroundResource(R.drawable.user_icon);
		holder.mIvArtwork.setBackgroundDrawable(AppMRadar.getInstance()
				.getDrawable(R.drawable.square_item_ablum_default));

		AppMRadar
				.getInstance()
				.getFinalBitmap()
				.display(
						holder.mIvArtwork,
						topic.getArtworkUrl());
		AppMRadar
				.getInstance()
				.getFinalBitmap()
				.display(holder.mIvUserIcon,
						topic.getIconUrl());
		AppMRadar
				.getInstance()
				.getFinalBitmap()
				.display(holder.mIvC1Icon,
						topic.getC1IconUrl());

		// The comment count is put into the topic_total_comments format string.
		String base = context.getResources().getString(
				R.string.topic_total_comments);
		holder.mTvTotalComments.setText(String.format(base,
				topic.getTotalComments()));
		// TextUtils.isEmpty is true for both null and "", so either hides the content view.
		if (TextUtils.isEmpty(topic.getContent())) {
			holder.mTvContent.setVisibility(View.GONE);
		} else {
			holder.mTvContent.setVisibility(View.VISIBLE);
			holder.mTvContent.setText(topic.getContent());
		}

		// The first-comment block shows only when a first-comment id exists; concatenating with ""
		// turns the score into text, for example 5 becomes "5".
		if (!TextUtils.isEmpty(topic.getC1ID())) {
			holder.mLayoutC1.setVisibility(View.VISIBLE);
			holder.mTvC1UserName.setText(topic.getC1UserName());
			holder.mTvC1Content.setText(topic.getC1Content());
			holder.mTvC1Score.setText("" + topic.getC1Score());

		} else {
			holder.mLayoutC1.setVisibility(View.GONE);
		}

	}

	/**
	 * attachToRoot is false because the list attaches the returned row itself; parent only
	 * supplies layout parameters.
	 */
	private View newView(Context context, ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(
				R.layout.item_hall_topic, parent, false);
		if (mType == TYPE_PERSONAL) {
			view.setBackgroundResource(R.drawable.sel_list_item);
		}
		// One holder serves as the click listener for the icon, follow, original icon and name,
		// artwork, play, loved, shared, comments and first-comment icon views.
		ViewHolderTopic holder = new ViewHolderTopic();
		holder.mIvUserIcon = (FloatImageView) view.findViewById(R.id.icon);
		holder.mIvUserIcon.setOnClickListener(holder);
		holder.mTvUserName = (TextView) view.findViewById(R.id.user_name);
		holder.mTvPostTime = (TextView) view.findViewById(R.id.post_time);
		holder.mIvFollow = (ImageView) view.findViewById(R.id.follow);
		holder.mIvFollow.setOnClickListener(holder);

		holder.mIvOriginalIcon = (FloatImageView) view
				.findViewById(R.id.original_icon);
		holder.mIvOriginalIcon.setOnClickListener(holder);

		holder.linear_original_icon = (LinearLayout) view
				.findViewById(R.id.linear_original_icon);

		holder.mLayoutOriginal = (LinearLayout) view
				.findViewById(R.id.original_layout);
		holder.mTvOriginalUser = (TextView) view.findViewById(R.id.original_user);
		holder.mTvOriginalUser.setOnClickListener(holder);

		holder.mIvArtwork = (ImageView) view.findViewById(R.id.artwork);
		holder.mIvArtwork.setOnClickListener(holder);

		holder.mIvCoverPlay = (ImageView) view.findViewById(R.id.play);
		holder.mIvCoverPlay.setOnClickListener(holder);

		holder.mTvTitle = (TextView) view.findViewById(R.id.title);
		holder.mTvArtist = (TextView) view.findViewById(R.id.artist);
		holder.mTvTotalListened = (TextView) view
				.findViewById(R.id.total_listened);

		holder.mTvTotalLoved = (TextView) view.findViewById(R.id.total_loved);
		holder.mTvTotalLoved.setOnClickListener(holder);
		holder.mTvTotalShared = (TextView) view.findViewById(R.id.total_shared);
		holder.mTvTotalShared.setOnClickListener(holder);

		holder.mTvTotalComments = (TextView) view
				.findViewById(R.id.total_comments);
		holder.mTvTotalComments.setOnClickListener(holder);

		holder.mTvContent = (TextView) view.findViewById(R.id.content);
		holder.mLayoutC1 = (RelativeLayout) view
				.findViewById(R.id.comment1_layout);
		holder.mIvC1Icon = (ImageView) view.findViewById(R.id.c1_icon);
		holder.mIvC1Icon.setOnClickListener(holder);
		holder.mTvC1UserName = (TextView) view.findViewById(R.id.c1_name);
		holder.mTvC1Content = (TextView) view.findViewById(R.id.c1_content);
		holder.mTvC1Score = (TextView) view.findViewById(R.id.c1_loved);
		holder.mLayoutMoreComments = (RelativeLayout) view
				.findViewById(R.id.more_comments);

		// The tag lets bindView reach the widgets of a recycled row without new lookups.
		view.setTag(holder);
		return view;
	}

	@Override
	public int getCount() {

		return mItems.size();
	}

	@Override
	public Object getItem(int position) {

		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, so an item's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A supplied convertView is reused, and only its contents are rebound.
		if (convertView == null) {
			convertView = newView(mContext, parent);
		}
		bindView(convertView, mContext, position);
		return convertView;
	}

	/**
	 * Each callback gets the topic, its holder and its position, so a handler can update the row's
	 * public widgets such as the follow icon or the loved count.
	 */
	public interface TopicItemClickListener {
		void onIconClicked(OrmTopic topic, ViewHolderTopic holder,
				int position);

		void onFollowClicked(OrmTopic topic, ViewHolderTopic holder,
				int position);

		void onOriginalClicked(OrmTopic topic, ViewHolderTopic holder,
				int position);
		
		void onAlbumClicked(OrmTopic topic, ViewHolderTopic holder,
				int position);

		void onArtworkClicked(OrmTopic topic, ViewHolderTopic holder,
				int position);

		void onTotalSharedClicked(OrmTopic topic, ViewHolderTopic holder,
				int position);

		void onTotalLovedClicked(OrmTopic topic, ViewHolderTopic holder,
				int position);

		void onTotalCommentsClicked(OrmTopic topic, ViewHolderTopic holder,
				int position);

		void onIcon1Clicked(OrmTopic topic, ViewHolderTopic holder, int position);

	}

	/**
	 * The holder is an inner class, so onClick reads the adapter's current mItems and mListener.
	 */
	public class ViewHolderTopic implements android.view.View.OnClickListener {
		public int mPosition;
		FloatImageView mIvUserIcon;
		TextView mTvUserName;
		TextView mTvPostTime;
		public ImageView mIvFollow;

		FloatImageView mIvOriginalIcon;
		LinearLayout linear_original_icon;
		LinearLayout mLayoutOriginal;
		TextView mTvOriginalUser;

		ImageView mIvArtwork;
		ImageView mIvCoverPlay;
		TextView mTvTitle;
		TextView mTvArtist;
		TextView mTvTotalListened;
		public TextView mTvTotalLoved;
		TextView mTvTotalShared;
		ImageView mIvPostComment;
		TextView mTvTotalComments;
		TextView mTvContent;

		RelativeLayout mLayoutC1;
		ImageView mIvC1Icon;
		TextView mTvC1UserName;
		TextView mTvC1Content;
		TextView mTvC1Score;

		RelativeLayout mLayoutMoreComments;

		public ViewHolderTopic() {
		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.icon:
				// A tap on the author's icon is ignored when the author is the logged-in user.
				if (!String.valueOf(mItems.get(mPosition)
						.getUserID()).equals(MRadar.Login.UID)) {

					if (mListener != null) {
						mListener.onIconClicked(mItems.get(mPosition), this,
								mPosition);
					}
				}
				break;
			case R.id.follow:
				if (mListener != null) {
					mListener
							.onFollowClicked(mItems.get(mPosition), this,
									mPosition);
				}
				break;
			// The original author's icon and name both raise the same callback.
			case R.id.original_icon:
			case R.id.original_user:
				if (mListener != null) {
					mListener
							.onOriginalClicked(mItems.get(mPosition), this,
									mPosition);
				}
				break;
			// A tap on the artwork raises onAlbumClicked.
			case R.id.artwork:
				if (mListener != null) {
					mListener
							.onAlbumClicked(mItems.get(mPosition), this,
									mPosition);
				}
				break;
			// A tap on the play view raises onArtworkClicked.
			case R.id.play:
				if (mListener != null) {
					mListener
							.onArtworkClicked(mItems.get(mPosition), this,
									mPosition);
				}
				break;
			case R.id.total_loved:
				if (mListener != null) {
					mListener.onTotalLovedClicked(mItems.get(mPosition), this,
							mPosition);
				}
				break;
			case R.id.total_shared:
				if (mListener != null) {
					mListener.onTotalSharedClicked(mItems.get(mPosition), this,
							mPosition);
				}
				break;
			case R.id.c1_icon:
				// As with the author icon, a tap on the first commenter's icon is ignored when
				// that commenter is the logged-in user.
				if (!String.valueOf(mItems.get(mPosition)
						.getC1UserID()).equals(MRadar.Login.UID)) {

					if (mListener != null) {
						mListener.onIcon1Clicked(mItems.get(mPosition), this,
								mPosition);
					}
				}
				break;
			case R.id.total_comments:
				if (mListener != null) {
					mListener.onTotalCommentsClicked(mItems.get(mPosition),
							this, mPosition);
				}
				break;
			}
		}
	}
};
