package com.brirebex.musicclient.player;

parcelable Playlist;
