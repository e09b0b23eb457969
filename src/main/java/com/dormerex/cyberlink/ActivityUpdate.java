/*
 * Holds an activity class and an optional request code, and leaves subclasses to say how a
 * WorkerUpdateUI is applied through update.
 */
package com.dormerex.cyberlink;

import com.dormerex.cyberlink.logic.WorkerUpdateUI;

@SuppressWarnings("rawtypes")
abstract class ActivityUpdate
{
	Class activityClass;
	/**
	 * Stays 0 when the one-argument constructor is used.
	 */
	int requestCode;
	@SuppressWarnings("WeakerAccess")
	public ActivityUpdate(Class clazz)
	{
		activityClass=clazz;
	}
	@SuppressWarnings({"WeakerAccess", "unused"})
	public ActivityUpdate(Class clazz, int requestCode_)
	{
		activityClass=clazz;
		requestCode=requestCode_;
	}
	abstract void update(WorkerUpdateUI wui);
}
