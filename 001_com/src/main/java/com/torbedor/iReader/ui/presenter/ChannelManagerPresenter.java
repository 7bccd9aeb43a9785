/*
 * Presenter for the channel manager screen; its only work is to send a "show" event with page type
 * "all_channel" each time its view is created, while the other lifecycle callbacks just call
 * super.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.ChannelManagerFragment;

public class ChannelManagerPresenter extends FragmentPresenter<ChannelManagerFragment> {
	public ChannelManagerPresenter(ChannelManagerFragment view) {
		super(view);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		EventMapData data = new EventMapData();
		data.page_type = "all_channel";
		data.cli_res_type = "show";
		Util.showEvent(data) ;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
