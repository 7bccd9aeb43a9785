/*
 * Implements FeeChannel with a single config flag; the object travels inside the message bundle,
 * which is why it is Serializable.
 */
package com.torbedor.iReader.core.fee;

import android.os.Bundle;

import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Phone-bill payment through the carrier's HuaFuBao app. exec hands this channel to the screen as
 * message 609, which calls openHuaFuBao. That app is not on this device: openHuaFuBao asks for
 * its installation (message 610) and nothing is paid.
 */
public class FeeHuaFuBao2 extends FeeChannel implements Serializable
{
	private boolean largeFee;

	@Override
	public boolean initFormJson(JSONObject json)
	{
		// A null config fails setup; any other config succeeds, with LargeFee false when it is
		// absent.
		if (json == null)
			return false;
		largeFee = json.optBoolean("LargeFee", false);
		return true;
	}

	@Override
	public void exec()
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable("feeHuaFuBao", this);
		bundle.putSerializable("", this);
		APP.sendMessage(609, null, bundle);
	}

	public boolean isLargeFee()
	{
		return largeFee;
	}

	public void openHuaFuBao()
	{
		// Sends only the bare message code, with no data attached.
		APP.sendEmptyMessage(610);
	}
}
