// Stand-in for Play services' SMS Retriever: in reality Play services deliver the SMS_RETRIEVED
// broadcast, here whoever plays Play services (a test) sends that broadcast.
package com.google.android.gms.common.api;

public class CommonStatusCodes
{
	public static final int SUCCESS = 0;
}
