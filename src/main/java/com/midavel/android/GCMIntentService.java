package com.midavel.android;

import com.midavel.android.app.AuthActivity;

/**
 * The GCM service the manifest names: pushes open the launcher activity. The sender id is
 * R.string.sender_id's value (a service has no resources before it is created).
 */
public class GCMIntentService extends GCMBitrixIntentService
{
	/**
	 * The sender id is written out here, so keep it equal to R.string.sender_id.
	 */
	public GCMIntentService()
	{
		super("100000000001", AuthActivity.class);
	}
}
