/*
 * Data holder for a key script check: an upgrade flag, a script version, a server-too-old flag and
 * a byte array ejbc.
 */
package com.dormerex.cyberlink.logic;

class NewKeyScript {
  public boolean needUpgrade;
  public int scriptVer;
  public boolean serverTooOld;
  public byte[] ejbc;
}
