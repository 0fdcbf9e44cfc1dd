/*
 * Inflates the Map tab's layout and registers itself with the main activity on every resume, so
 * ActivityMain calls this fragment back while it is showing; it reports that it does not record,
 * has nothing to refresh and never takes the back key.
 */
package com.brirebex.musicclient;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The Map tab; it shows its title.
 */
public class FragmentMap extends Fragment implements ActivityMain.OnMainListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_map, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityMain.getInstance().setListener(this);
	}

	@Override
	public boolean isRecord() {
		return false;
	}

	@Override
	public void refreshAgain() {
	}

	@Override
	public boolean onBackListener() {
		return false;
	}
}
