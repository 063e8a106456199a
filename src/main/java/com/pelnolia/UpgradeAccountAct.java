/*
 * Offers paid account upgrades. The screen closes at once when there is no user or the account is
 * already gold. Otherwise it shows the silver button for lite accounts and starts the billing
 * service. Each upgrade button checks that billing is supported, then asks BillingService to buy a
 * fixed product id for the user's email.
 */
package com.pelnolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelnolia.billing.BillingService;
import com.pelnolia.core.User;

public class UpgradeAccountAct extends MyActivity
{
	protected User account = null;
	
	private Button silverAccountBtn = null;
	private Button goldAccountBtn = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		account = _context.getUserObj();
		
		setContentView(R.layout.upgrade_account);
		
		// nothing to upgrade without an account or with a gold account
		if (account == null || account.getAccountType().equals("gold_account"))
		{
			finish();
			// finish() does not stop onCreate, so the return is needed. Without it, the null check
			// on the account would be followed by a call on that null account.
			return;
		}
		
		silverAccountBtn = (Button)findViewById(R.id.btn_silver_account);
		// The silver upgrade button is visible only for lite accounts.
		if (account.getAccountType().equals("lite_account"))
		{
			silverAccountBtn.setVisibility(View.VISIBLE);
		}
		
		startService(new Intent(_context, BillingService.class));
	}
	
	public void onClickSilverAcctBtn(View btn)
	{
		if (BillingService.isBillingSupported())
		{
			// The account's email goes with the purchase request, along with the product id.
			BillingService.requestPurchase(this,
					"silver_account_upgrade", account.getEmail());
		}
		else
		{
			showMessage("Billing not supported!");
		}
	}
	
	public void onClickGoldAcctBtn(View btn)
	{
		if (BillingService.isBillingSupported())
		{
			BillingService.requestPurchase(this,
					"gold_account_upgrade", account.getEmail());
		}
		else
		{
			showMessage("Billing not supported!");
		}
	}
	
	private void disableButtons()
	{
		if (silverAccountBtn != null)
		{
			silverAccountBtn.setEnabled(false);
		}
		if (goldAccountBtn != null)
		{
			goldAccountBtn.setEnabled(false);
		}
	}
	
	private void enableButtons()
	{
		if (silverAccountBtn != null)
		{
			silverAccountBtn.setEnabled(true);
		}
		if (goldAccountBtn != null)
		{
			goldAccountBtn.setEnabled(true);
		}
	}
}
