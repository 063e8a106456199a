/*
 * Dashboard whose two buttons open the group list in its default view mode or the group-creation
 * screen.
 */
package com.pelnolia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class TargetsAct extends Activity
{
	private MkLoopApp _context;
	
	private static final int SELECT_TARGET_REQUEST = 1;
	private static final int CREATE_TARGET_REQUEST = 2;
	
	@Override
	public void onCreate(Bundle onSavedInstance)
	{
		super.onCreate(onSavedInstance);
		_context = (MkLoopApp)getApplicationContext();
		
		setContentView(R.layout.targets_dash);
	}
	
	public void onClickTargetList(View btn)
	{
		Intent intent = new Intent(_context, TargetListAct.class);
		startActivity(intent);
	}
	
	public void onClickCreateTarget(View btn)
	{
		Intent intent = new Intent(_context, CreateTargetAct.class);
		startActivity(intent);
	}
}
