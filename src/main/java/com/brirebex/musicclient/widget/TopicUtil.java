/*
 * Turns server JSON into the app's social model objects (topics, comments, users and messages) and
 * formats times and counts for display. Each parser creates fresh objects, fills them mostly
 * through opt reads that default missing fields, and returns the list. Post times in every parser
 * go through GMTStamp2Unix, which accepts either unix seconds or a formatted date string and
 * yields milliseconds that the two Unix2LocalStamp methods turn into localized text. The message
 * parsers decide direction by comparing sender ids with MRadar.Login.UID, so that login state must
 * be set before they run.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;

import com.brirebex.musicclient.R;
import com.brirebex.musicclient.orm.social.OrmComment;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmUser;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicUtil {

	public static final String TAG="TopicUtil";
	
	/**
	 * Pattern for server date strings; it uses the device's default locale and, since no zone is
	 * set on it, the default time zone.
	 */
	private static final SimpleDateFormat POST_TIME_FORMAT=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
	
	
	/**
	 * Current wall-clock time in milliseconds since the epoch, as read from a Calendar in the
	 * default zone.
	 */
	public static long getTimeStamp(){
		Calendar c=Calendar.getInstance();
		return c.getTimeInMillis();
	}
	
	// converts a server time (unix seconds or "yyyy-MM-dd HH:mm:ss") to milliseconds
	private static long GMTStamp2Unix(String t) throws ParseException{
		long t2;
		try{
			// the time may be given as unix seconds, e.g. "1320143196"
			t2=Long.parseLong(t)*1000;
		}catch(Exception e){
			e.printStackTrace();
			// Any failure of the numeric parse, including the empty string that optString gives
			// for a missing key, falls back to the date pattern. The parsed instant is then
			// shifted by the zone's raw offset, without daylight saving, so in a zone at +8 hours
			// "2011-11-01 10:00:00" comes back eight hours later than the local instant it names.
			// A string matching neither form throws ParseException, which every caller catches.
			t2=POST_TIME_FORMAT.parse(t).getTime()+TimeZone.getDefault().getRawOffset();
		}
		return t2;
	}

	/**
	 * Formats an epoch-milliseconds time with the topic_post_time resource, passing month, day,
	 * hour and minute as four integer arguments.
	 */
	public static String Unix2LocalStamp(Context context,long unix){
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(unix);
		// Calendar.MONTH counts from 0, so January comes out as 1.
		int mon=c.get(Calendar.MONTH)+1;
		int d=c.get(Calendar.DAY_OF_MONTH);
		int h=c.get(Calendar.HOUR_OF_DAY);
		int min=c.get(Calendar.MINUTE);
		String s=context.getResources().getString(R.string.topic_post_time);
		return String.format(s, mon,d,h,min);
		
	}
	
	/**
	 * Formats a time as hour and minute when it falls on today's date, and otherwise as year,
	 * month and day, each through its own string resource.
	 */
	public static String Unix2LocalStamp2(Context context,long unix){
		Calendar c=Calendar.getInstance();
		
		// Today's year and day of year are read before setTimeInMillis below reuses the same
		// Calendar; reading them afterwards would compare the time with itself and always take the
		// today branch.
		int iyear=c.get(Calendar.YEAR);
		int idayofyear=c.get(Calendar.DAY_OF_YEAR);
		c.setTimeInMillis(unix);
		int year=c.get(Calendar.YEAR);
		int dayofyear=c.get(Calendar.DAY_OF_YEAR);
		int mon=c.get(Calendar.MONTH)+1;
		int d=c.get(Calendar.DAY_OF_MONTH);
		int h=c.get(Calendar.HOUR_OF_DAY);
		int min=c.get(Calendar.MINUTE);

		// Both year and day of year must match, so the same calendar day of last year does not
		// count as today.
		if(iyear==year && idayofyear==dayofyear){
			String s=context.getResources().getString(R.string.msg_time_format_today);
			return String.format(s, h,min);
		}
		String s=context.getResources().getString(R.string.msg_time_format);
		return String.format(s,year,mon,d);
	}
	
	/**
	 * Builds one topic per object in the array. Topics are created reflectively from cls, so that
	 * class needs an accessible no-argument constructor; if creation fails the loop ends and the
	 * topics built so far are returned.
	 */
	public static <T extends OrmTopic> List<T> parseAndSaveTopicJSON(JSONArray array,Class<T> cls){
		List<T> topics=new ArrayList<T>();
		
		try {
			int num=array.length();
			JSONObject tobj;
			for(int i=0;i<num;i++){
				tobj=array.optJSONObject(i);
				if(tobj==null)
					continue;
				T topic=cls.newInstance();

				topics.add(topic);
				topic.setTopicID(tobj.optString("fid","0"));
				try{
					// A post_time that cannot be parsed leaves the post time at whatever value the
					// new object already holds.
					topic.setPostTime(GMTStamp2Unix(tobj.optString("post_time")));
				}catch(ParseException e){
					e.printStackTrace();
				}
				topic.setContent(tobj.optString("owner_comment"));
				// Counts arrive as strings; a missing key defaults to "0" before Integer.parseInt.
				topic.setTotalListened(Integer.parseInt(tobj.optString("total_listened","0")));
				topic.setTotalLoved(Integer.parseInt(tobj.optString("total_collected","0")));
				topic.setTotalShared(Integer.parseInt(tobj.optString("total_repost","0")));
				topic.setTotalComments(Integer.parseInt(tobj.optString("total_comment","0")));
				topic.setLoved(tobj.optBoolean("isCollected"));
				
				JSONObject uobj=tobj.optJSONObject("user");
				if(uobj!=null){
					topic.setUserID(uobj.optString("user_id"));
					topic.setUserName(uobj.optString("user_name"));
					topic.setIconUrl(uobj.optString("icon_url"));
					topic.setFollowed(uobj.optBoolean("isFollowed"));
				}

				// ffeed holds the topic this one was reposted from, when present.
				JSONObject fromObj=tobj.optJSONObject("ffeed");
				if(fromObj!=null){
					topic.setOriginalTopicID(fromObj.optString("fid","0"));
					topic.setOriginalUserID(fromObj.optString("uid","0"));
					topic.setOriginalIconUrl(fromObj.optString("icon_url"));
					JSONObject fromInfo=fromObj.optJSONObject("user_info");
					if(fromInfo!=null){
						topic.setOriginalUserName(fromInfo.optString("nickname"));
					}
				}
				

				JSONObject mobj=tobj.optJSONObject("music");
				if(mobj!=null){
					topic.setMusicID(mobj.optString("music_id"));
					topic.setTitle(mobj.optString("title"));
					topic.setArtist(mobj.optString("artist"));
					topic.setArtworkUrl(mobj.optString("cover_url"));
				}
				
				// Only the first entry of the comment's ordinary_area array is copied, into the C1
				// fields.
				JSONObject commentObj=tobj.optJSONObject("comment");
				if(commentObj!=null){
					JSONArray jarray=commentObj.optJSONArray("ordinary_area");
					if(jarray!=null && jarray.length()>0){
						JSONObject cobj=jarray.optJSONObject(0);
						topic.setC1ID(cobj.optString("cid","0"));
						topic.setC1Content(cobj.optString("contents"));
						topic.setC1UserID(cobj.optString("uid","0"));
						try{
							topic.setC1PostTime(GMTStamp2Unix(cobj.optString("time")));
						}catch(ParseException e){
							e.printStackTrace();
						}
						topic.setC1Score(Integer.parseInt(cobj.optString("score","0")));

						JSONObject uobj1=cobj.optJSONObject("user");
						if(uobj1!=null){
							topic.setC1IconUrl(uobj1.optString("icon_url"));

							JSONObject infoObj=uobj1.optJSONObject("private_info");
							if(infoObj!=null){
								topic.setC1UserName(infoObj.optString("nickname"));
							}
						}
					}
				}

			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return topics;
	}
	
	/**
	 * Same mapping as the array variant, but each element of the contents array wraps the topic
	 * under its own contents key beside a time value, which becomes the fav time.
	 */
	public static <T extends OrmTopic> List<T> parseAndSaveTopicJSON(JSONObject object,Class<T> cls){
		List<T> topics=new ArrayList<T>();
		
		try {
			
			JSONArray array=object.optJSONArray("contents");
			// A missing contents array yields an empty list.
			int num=array==null?0:array.length();
			JSONObject tobj;
			for(int i=0;i<num;i++){
				tobj=array.optJSONObject(i).optJSONObject("contents");
				if(tobj==null)
					continue;
				
				T topic=cls.newInstance();
				topics.add(topic);
				
				try {
					// getString throws when time is missing, and parseLong when it is not numeric;
					// either way the fav time is set to 0 and parsing of this topic goes on.
					topic.setFav_time(Long.parseLong(array.optJSONObject(i).getString("time")));
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
					topic.setFav_time(0);
				} catch (JSONException e1) {
					e1.printStackTrace();
					topic.setFav_time(0);
				}
				
				topic.setTopicID(tobj.optString("fid","0"));
				try{
					topic.setPostTime(GMTStamp2Unix(tobj.optString("post_time")));
				}catch(ParseException e){
					e.printStackTrace();
				}
				topic.setContent(tobj.optString("owner_comment"));
				topic.setTotalListened(Integer.parseInt(tobj.optString("total_listened","0")));
				topic.setTotalLoved(Integer.parseInt(tobj.optString("total_collected","0")));
				topic.setTotalShared(Integer.parseInt(tobj.optString("total_repost","0")));
				topic.setTotalComments(Integer.parseInt(tobj.optString("total_comment","0")));
				topic.setLoved(tobj.optBoolean("isCollected"));
				
				JSONObject uobj=tobj.optJSONObject("user");
				if(uobj!=null){
					topic.setUserID(uobj.optString("user_id"));
					topic.setUserName(uobj.optString("user_name"));
					topic.setIconUrl(uobj.optString("icon_url"));
					topic.setFollowed(uobj.optBoolean("isFollowed"));
				}

				JSONObject fromObj=tobj.optJSONObject("ffeed");
				if(fromObj!=null){
					topic.setOriginalTopicID(fromObj.optString("fid","0"));
					topic.setOriginalUserID(fromObj.optString("uid","0"));
					topic.setOriginalIconUrl(fromObj.optString("icon_url"));
					JSONObject fromInfo=fromObj.optJSONObject("user_info");
					if(fromInfo!=null){
						topic.setOriginalUserName(fromInfo.optString("nickname"));
					}
				}
				

				JSONObject mobj=tobj.optJSONObject("music");
				if(mobj!=null){
					topic.setMusicID(mobj.optString("music_id"));
					topic.setTitle(mobj.optString("title"));
					topic.setArtist(mobj.optString("artist"));
					topic.setArtworkUrl(mobj.optString("cover_url"));
				}
				
				JSONObject commentObj=tobj.optJSONObject("comment");
				if(commentObj!=null){
					JSONArray jarray=commentObj.optJSONArray("ordinary_area");
					if(jarray!=null && jarray.length()>0){
						JSONObject cobj=jarray.optJSONObject(0);
						topic.setC1ID(cobj.optString("cid","0"));
						topic.setC1Content(cobj.optString("contents"));
						topic.setC1UserID(cobj.optString("uid","0"));
						try{
							topic.setC1PostTime(GMTStamp2Unix(cobj.optString("time")));
						}catch(ParseException e){
							e.printStackTrace();
						}
						topic.setC1Score(Integer.parseInt(cobj.optString("score","0")));

						JSONObject uobj1=cobj.optJSONObject("user");
						if(uobj1!=null){
							topic.setC1IconUrl(uobj1.optString("icon_url"));

							JSONObject infoObj=uobj1.optJSONObject("private_info");
							if(infoObj!=null){
								topic.setC1UserName(infoObj.optString("nickname"));
							}
						}
					}
				}

			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return topics;
	}

	/**
	 * Shortens counts above 999 by integer division, dropping any remainder: 1500 gives "1K", 999
	 * stays "999".
	 */
	public static String num2KString(long num){
		if(num>999){
			return String.valueOf(num/1000)+"K";
		}
		return String.valueOf(num);
	}
	
	/**
	 * Maps every entry of ordinary_area to a comment tagged with the given type and marked
	 * ordinary. An entry that is not an object still adds a blank comment, so the list length
	 * matches the array length; a missing array gives an empty list.
	 */
	public static List<OrmComment> parseAndSaveCommentJSON(JSONObject cobj,String type){
		List<OrmComment> comments=new ArrayList<OrmComment>();
				
		 JSONArray array=cobj.optJSONArray("ordinary_area");
		 if(array!=null){
			int num=array.length();
			for(int i=0;i<num;i++){
				OrmComment comment=new OrmComment();
				comments.add(comment);
				JSONObject obj=array.optJSONObject(i);
				if(obj==null)
					continue;
				comment.setCommentID(obj.optString("cid"));
				comment.setType(type);
				comment.setOrdinary(true);
				comment.setUserID(obj.optString("uid"));
				comment.setContent(obj.optString("contents"));
				comment.setScore(obj.optInt("score"));
				try{
					comment.setPostTime(GMTStamp2Unix(obj.optString("time")));
					
				}catch(ParseException e){
					e.printStackTrace();
				}
				comment.setTopicID(obj.optString("obj_id"));
				JSONObject uobj=obj.optJSONObject("user");
				if(uobj!=null){
					comment.setIconUrl(uobj.optString("icon_url"));
					
					JSONObject iobj=uobj.optJSONObject("private_info");
					if(iobj!=null){
						comment.setUserName(iobj.optString("nickname"));
					}
				}
			}
			return comments;
		 }
		
		return comments;
	}
	
	

	
	/**
	 * Maps each array element to a user. The user is listed before its JSON is read, so an element
	 * that is not an object, or one lacking user_info, leaves a partly filled user in the list
	 * rather than being skipped.
	 */
	public static List<OrmUser> parseAndSaveUserJSON(JSONArray array){
		List<OrmUser> users=new ArrayList<OrmUser>();
		
		int num=array.length();
		for(int i=0;i<num;i++){
			OrmUser user=new OrmUser();
			users.add(user);
			JSONObject objUser;
			try {
				objUser = array.getJSONObject(i);
				
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			user.setUserID(objUser.optString("uid"));
			Logger.e("userid", "userid:"+user.getUserID());
			user.setIconUrl(objUser.optString("icon_url"));
			user.setRelationship(objUser.optInt("relationship",0));
			
			JSONObject objInfo;
			try {
				objInfo=objUser.getJSONObject("user_info");
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			user.setUserName(objInfo.optString("nickname"));
			// sex and score arrive as strings and default to "0".
			user.setGender(Integer.parseInt(objInfo.optString("sex","0")));
			user.setScore(Integer.parseInt(objInfo.optString("score","0")));
			user.setTag(objInfo.optString("tag"));
		} 
		
		return users;
	}
	
	/**
	 * Reads the message array with strict getters: a missing message array, or the first element
	 * lacking mid, contents or time or having an unparsable time, stops parsing and the messages
	 * built before it are returned.
	 */
	public static List<OrmMsg> parseAndSaveMsgJSON(JSONObject object){
		List<OrmMsg> msgs=new ArrayList<OrmMsg>();
		try {
			JSONArray array=object.getJSONArray("message");
			JSONObject obj;
			int num=array.length();
			for(int i=0;i<num;i++){
				obj=array.getJSONObject(i);
				OrmMsg msg=new OrmMsg();
				msg.setMsgID(obj.getString("mid"));
				String fromID=obj.optString("uid","0");
				String toID=obj.optString("obj_uid","0");
				
				// The other party is the recipient when the logged-in user sent the message and
				// the sender otherwise, so objUserID always names the conversation partner.
				if(fromID.equals(MRadar.Login.UID)){
					msg.setSendByMe(true);
					msg.setObjUserID(toID);
				}else{
					msg.setSendByMe(false);
					msg.setObjUserID(fromID);
				}

				msg.setContent(obj.getString("contents"));
				msg.setPostTime(GMTStamp2Unix(obj.getString("time")));
				msgs.add(msg);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return msgs;
	}
	
	
	/**
	 * Flattens conversations into one list. The first element of contents is an object keyed per
	 * conversation; each value carries the partner's icon_url, a user_info nickname and a
	 * message.contents array, and those partner details are copied onto every message in that
	 * conversation.
	 */
	public static List<OrmMsg> parseAndSaveMsgListJSON(JSONObject object,boolean read){
		List<OrmMsg> msgs=new ArrayList<OrmMsg>();
		
		JSONArray msgArray=object.optJSONArray("contents");
		if(msgArray==null)
			return msgs;
		
		JSONObject msglist=msgArray.optJSONObject(0);
		if(msglist==null)
			return msgs;
		
		Iterator<?> iter=msglist.keys();
		String key;
		while(iter.hasNext()){
			key=(String) iter.next();
			JSONObject conObj=msglist.optJSONObject(key);
			if(conObj==null)
				continue;
			String icon_url=conObj.optString("icon_url");
			String name="";
			
			JSONObject infoObj=conObj.optJSONObject("user_info");
			if(infoObj!=null)
				name=infoObj.optString("nickname");

			JSONObject msgObj=conObj.optJSONObject("message");
			// A conversation without a message list is skipped.
			JSONArray array=msgObj==null?null:msgObj.optJSONArray("contents");
			if(array==null)
				continue;
			JSONObject obj;
			int num=array.length();
			for(int i=0;i<num;i++){
				obj =array.optJSONObject(i);
				if(obj==null)
					continue;
				OrmMsg msg=new OrmMsg();
				
				msg.setMsgID(obj.optString("mid","0"));
				msg.setUserName(name);
				msg.setUserIcon(icon_url);
				String fromID=obj.optString("uid","0");
				String toID=obj.optString("obj_uid","0");
				// Messages sent by the logged-in user are always read. Received ones are read only
				// when read is true and their status is "0"; with read false every received
				// message is unread.
				if(fromID.equals(MRadar.Login.UID)){
					msg.setSendByMe(true);
					msg.setObjUserID(toID);
					msg.setRead(true);
				}else{
					msg.setSendByMe(false);
					msg.setObjUserID(fromID);
					if(read){
						msg.setRead(obj.optString("status").equals("0"));
										
					}else{
						msg.setRead(false);
						
					}
				}
				msg.setContent(obj.optString("contents"));
				
				try{
					msg.setPostTime(GMTStamp2Unix(obj.optString("time")));
				}catch(ParseException e){
					e.printStackTrace();
				}
				msgs.add(msg);
			}
		}
		
		return msgs;
	}
}
