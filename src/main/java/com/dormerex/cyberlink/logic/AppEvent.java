/*
 * Carries an event type plus many optional payload fields in one mutable object. The constructor
 * sets only the type, and every other field keeps its Java default (null or false) until a caller
 * assigns it.
 */
package com.dormerex.cyberlink.logic;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

public class AppEvent {
	public AppEventType type;
	public String connectToName;
	public String connectToAddr;
	public boolean forceBTClassic;
	public String digitsFromPrompt;
	public boolean confirmedYes;
	public Bitmap photo;
	public JSONObject changes;
	public boolean auto;
	public String otp;
	public String lockID;
	public String lockErrorMsg;
	public BluetoothDevice bleDevice;
	public IREncoder10 irEncoder;
	public String lastLockID;
	public CyberLockProgrammer2 lockProgrammer;
	public ThirdPartyCommand tpc;
	public Context packageContext;
	
	public AppEvent(AppEventType type){
		this.type = type;
	}
}
