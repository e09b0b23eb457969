/*
 * Data holder for a key script's version, its bytecode CRC bytes, a bytecode file number and a
 * haveSCRIPT_PASS flag.
 */
package com.dormerex.cyberlink.logic;

class ScriptVerInfo {
  public int scriptVer;
  public byte[] bytecodeCRC;
  public int bytecodeFileNum;
  public boolean haveSCRIPT_PASS;
}
