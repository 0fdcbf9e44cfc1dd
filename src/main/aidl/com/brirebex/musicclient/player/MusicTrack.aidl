package com.brirebex.musicclient.player;

parcelable MusicTrack;
