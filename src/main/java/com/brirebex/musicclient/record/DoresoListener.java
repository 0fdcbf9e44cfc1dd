/*
 * Callbacks through which recognition and recording workers report errors, the end of recording,
 * input volume and the final recognition result.
 */
package com.brirebex.musicclient.record;

public interface DoresoListener {

    /**
     * 接口异常，记录音频文件存储异常，识别过程异常
     */
    public void onError(int code, String msg);

    public void onRecordEnd();

    public void onVolumeChanged(double volume);

    public void onFinish(DoresoMusicTrack[] result, String jsonString);
}
