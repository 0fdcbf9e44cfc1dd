/*
 * The call carries no data, so an observer reads the stored messages again.
 */
package com.brirebex.musicclient.msg;

/**
 * Told by MsgManager after newly pulled private messages have been stored.
 */
public interface MsgObserver {

	void onMsgUpdate();
}
