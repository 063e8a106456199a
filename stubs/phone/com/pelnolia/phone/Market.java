// Stands in for the phone's Market app: its billing service, which the app binds, and its checkout, where nothing is
// paid.
package com.pelnolia.phone;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

public class Market extends IMarketBillingService.Stub {

	public static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String CHECKOUT = "com.android.vending.billing.CHECKOUT";
	/** Billing.ResponseCode order **/
	static final int RESULT_OK = 0;
	static final int RESULT_DEVELOPER_ERROR = 5;

	private final Device _phone;
	private long _lastRequestId = 0;

	public Market(Device phone) {
		_phone = phone;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		String type = request.getString("BILLING_REQUEST");
		response.putLong("REQUEST_ID", ++_lastRequestId);
		if("CHECK_BILLING_SUPPORTED".equals(type)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
		} else if("REQUEST_PURCHASE".equals(type)) {
			Intent checkout = new Intent(CHECKOUT);
			checkout.putExtra("ITEM_ID", request.getString("ITEM_ID"));
			checkout.putExtra("DEVELOPER_PAYLOAD", request.getString("DEVELOPER_PAYLOAD"));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(_phone.app(), (int) _lastRequestId, checkout, PendingIntent.FLAG_IMMUTABLE));
			response.putInt("RESPONSE_CODE", RESULT_OK);
		} else {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}

	/** The checkout page the purchase intent opens; the user leaves it unpaid. */
	void checkout(Intent intent) {
		_phone.event("(market) checkout " + intent.getStringExtra("ITEM_ID") + " for " + intent.getStringExtra("DEVELOPER_PAYLOAD") + ": not paid");
	}
}
