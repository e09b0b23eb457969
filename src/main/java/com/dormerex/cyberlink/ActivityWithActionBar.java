/*
 * Base activity that loads I18N from resources on create, then titles the support action bar from
 * the string id given to the constructor and shows the Up arrow unless a subclass reports itself
 * as the root activity.
 */
package com.dormerex.cyberlink;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dormerex.cyberlink.logic.I18N;

public class ActivityWithActionBar extends AppCompatActivity
{
	private final int actionBarTitle;
	public ActivityWithActionBar(int rActionBarTitle)
	{
		actionBarTitle=rActionBarTitle;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		I18N.init(getResources());
		ActionBar ab = getSupportActionBar();
		if(ab!=null)
		{
			ab.setTitle(I18N._T(actionBarTitle));
			ab.setDisplayHomeAsUpEnabled(!isRootActivity());
		}
	}
	@Override
	public boolean onSupportNavigateUp()
	{
		// Up in the action bar behaves the same as Back.
		onBackPressed();
		return true;
	}
	
	protected boolean isRootActivity()
	{
		return false;
	}
}
