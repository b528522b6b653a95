// Stand-in for Play services' SMS Retriever: in reality Play services deliver the SMS_RETRIEVED
// broadcast, here whoever plays Play services (a test) sends that broadcast.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SmsRetrieverClient
{
	public Status startSmsRetriever()
	{
		return new Status(CommonStatusCodes.SUCCESS);
	}
}
