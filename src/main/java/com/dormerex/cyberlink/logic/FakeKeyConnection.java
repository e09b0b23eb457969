package com.dormerex.cyberlink.logic;

/**
 * Does nothing except fail if you send anything
 */
public class FakeKeyConnection implements IKeyConnection {

	@Override
	public WebHeadType doCmd(WebHeadType whCmd) {
		// Delegates to the timed overload, so this also always throws DeviceCmdFailedEx.
		return doCmd(whCmd, -1);
	}
	
	@Override
	public WebHeadType doCmd(WebHeadType whCmd, int maxTries) {
		
		// Fail - can't send anything
		throw new DeviceCmdFailedEx("no key connection");
	}

	@Override
	public void close() {
	}

	@Override
	public void sendBeep() {
	}

	@Override
	public String getDeviceAddr() {
		// There is no device, so there is no address; callers must handle null.
		return null;
	}
	
	@Override
	public void setCheckResponseFunc(ResponseCheckFunc crf) {
	}

}
