/*
 * Splits a config blob into an 8-byte current password, an 8-byte new password and a 128-byte
 * config block. Each part is copied only when the input is long enough, so missing parts stay
 * zero.
 */
package com.dormerex.cyberlink.logic;

class Gen1LockConfig {
	
	private final byte[] currentPw = new byte[8];
	
	private final byte[] newPw = new byte[8];
	
	private final byte[] conf = new byte[128];
	
	private boolean hasConfig;
	
	public boolean needResetFirst;

	/**
	 * cfg must be non-null. A 16-byte input fills both passwords but leaves hasConfig false, which
	 * needs at least 144 bytes.
	 */
	public Gen1LockConfig(byte[] cfg) {
		
		if (cfg.length >= 8)
			System.arraycopy(cfg, 0, currentPw, 0, 8);
		
		if (cfg.length >= 16)
			System.arraycopy(cfg, 8, newPw, 0, 8);
		
		if (cfg.length >= 16+128)
		{
			hasConfig = true;
			System.arraycopy(cfg, 16, conf, 0, 128);
		}
	}
	
	public Gen1LockConfig() {
	}

	public byte[] getCurrentPw() {
		return currentPw;
	}

	public byte[] getNewPw() {
		return newPw;
	}

	public byte[] getConf() {
		return conf;
	}

	public boolean hasConfig() {
		return hasConfig;
	}
	
	
}
