/*
 * Drives a fob over an IREncoder10 link using the command and sub-command codes below, logging
 * failures through SupportLog. Failures either throw DeviceCmdFailedException or return false.
 * readFobInfo is the shared read step: it fetches the configuration and, for firmware 3.00 or
 * newer, the status, and several other methods call it or take its FobInfo. verifyFobMPW sends a
 * random challenge, then the scrambled master password, and clearFobMPW needs it to pass first.
 * The two upload loops resend from whatever offset the device returns until the end, or until a
 * negative offset arrives.
 */
package com.dormerex.cyberlink.logic.fob;

import com.google.gson.JsonObject;
import com.dormerex.cyberlib.common.ICancellable;
import com.dormerex.cyberlib.common.Util;
import com.dormerex.cyberlink.logic.FlashCmdResponse;
import com.dormerex.cyberlink.logic.IREncoder10;
import com.dormerex.cyberlink.logic.SupportLog;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

public class FobHelper {

  /**
   * Top-level command codes; each call passes one as the first argument of doCmd or
   * sendFirmwarePacket, with a sub-code or address as the second.
   */
  static final int cFLCConfigFob = 0x10;
  static final int cFLCReadFobStatus = 0x11;
  static final int cFLCAccessFob = 0x12;
  static final int cFLCReadFobEvtFile = 0x17;
  static final int cFLCSendFobBFile = 0x16;
  static final int cFLCSendFobFLFile = 0x18;

  // sub-codes for cFLCReadFobStatus
  static final int cReadConfig_Sta = 0x00;
  static final int cGetUnitID_Sta = 0x02;
  static final int cReadStatus_Sta = 0x06;

  // sub-codes for cFLCAccessFob
  static final int cVerifyMPW_Acc = 0x01; // verify master password

  // sub-codes for cFLCConfigFob
  static final int cSetConfigID_Cfg = 0x0c;
  static final int cSetRealTime_Cfg = 0x40;
  static final int cRemoveEvent_Cfg = 0x09;
  static final int cSetMasterPW_Cfg = 50;
  static final int cSetSpringBWard_Cfg = 15;
  static final int cUnblockFob_Cfg = 0x34;

  /**
   * End offset for the upload loop: sendFirmwarePacket keeps sending until the device-returned
   * offset reaches this value.
   */
  static final int cFobBootFileSize = 0x20100;
  /**
   * Divisor clearFobEvents uses to turn the event count into a start sector.
   */
  static final int cFlashEventPSector = 409;
  /**
   * Bytes per event record; getFobEventsBytes copies only whole records of this size.
   */
  static final int cFLEventSize = 10;

  // ----------------------------------------------------------------------
  private static String getFriendlyErrorMessage(int cmd, int subcmd, String msg) {
    // Codes print in decimal, so cFLCReadFobStatus appears as 17 in the log text.
    return "cmd: " + cmd + " status: " + subcmd + " msg: " + msg;
  }

  // ----------------------------------------------------------------------
  public static FobInfo readFobInfo(IREncoder10 enc) throws DeviceCmdFailedException {

    // first get config
    FlashCmdResponse resp = enc.doCmd(cFLCReadFobStatus, cReadConfig_Sta, 0, null);
    // A null response throws, while an empty payload returns null instead, so callers must handle
    // both outcomes.
    if (resp == null) {
      SupportLog.log(getFriendlyErrorMessage(cFLCReadFobStatus, cReadConfig_Sta, "resp was null"));
      throw new DeviceCmdFailedException("could not get fob cReadConfig_Sta");
    }
    if (resp.payload.length == 0) {
      SupportLog.log(getFriendlyErrorMessage(cFLCReadFobStatus, cReadConfig_Sta, "payload was empty"));
      return null;
    }

    FobConfigureType config = new FobConfigureType(resp.payload);

    FobStatusType status = null;
    // Firmware is compared as major*100+minor: 2.99 gives 299 and skips the status read, while
    // 3.00 gives 300 and reads it; older fobs get a FobInfo whose status is null.
    if ((config.vid.firmwareMajor * 100 + config.vid.firmwareMinor) >= 300) {
      resp = enc.doCmd(cFLCReadFobStatus, cReadStatus_Sta, 0, null);
      if (resp == null) {
        SupportLog.log(getFriendlyErrorMessage(cFLCReadFobStatus, cReadStatus_Sta, "resp was null"));
        throw new DeviceCmdFailedException("could not get fob cReadStatus_Sta");
      }
      if (resp.payload.length == 0) {
        SupportLog.log(getFriendlyErrorMessage(cFLCReadFobStatus, cReadStatus_Sta, "payload was empty"));
        return null;
      }

      status = new FobStatusType(resp.payload);
    }

    return new FobInfo(config, status);
  }

  // ----------------------------------------------------------------------
  public static boolean clearFobMPW(IREncoder10 enc, MasterMeta master) throws DeviceCmdFailedException {
    // The master password must verify first, without forcing a set; a failed check returns false
    // before any config command is sent.
    if (!verifyFobMPW(enc, master, false)) {
      return false;
    }

    // Sends the set-master-password sub-code with no payload; any non-null reply returns true
    // whatever its confirmStatus.
    FlashCmdResponse resp = enc.doCmd(cFLCConfigFob, cSetMasterPW_Cfg, 0, null);
    if (resp == null) {
      SupportLog.log(getFriendlyErrorMessage(cFLCConfigFob, cSetMasterPW_Cfg, "resp was null"));
      throw new DeviceCmdFailedException("Cannot make fob new");
    }

    return true;
  }

  // ----------------------------------------------------------------------
  public static byte[] getFobEventsBytes(IREncoder10 enc, FobInfo oldFob) throws DeviceCmdFailedException {
    // Needs a non-null status, so the fob must be firmware 3.00 or newer; an older fob fails. A
    // count outside 0..22904 returns a one-byte zero array instead of throwing.
    if (oldFob.getStatus() == null)
      throw new DeviceCmdFailedException("cannot read the events of a fob below firmware 3.00");
    short eventCount = oldFob.getStatus().eventCount;
    if (eventCount < 0 || eventCount > 22904) {
      SupportLog.log("Invalid event count was read.");
      return new byte[1];
    }

    // Capacity covers the expected records plus slack; the stream grows if more arrive.
    ByteArrayOutputStream bs = new ByteArrayOutputStream((cFLEventSize * eventCount) + 128);
    int read = 0;
    int offset = 0;
    int emptyReadCount = 0;
    // read counts whole records, so the loop ends once at least eventCount are seen; a last reply
    // holding more than needed has all its whole records kept.
    while (read < eventCount) {
      // The byte offset is split into a high byte and low 16 bits: offset 0x12345 gives high 0x01
      // and low 0x2345.
      short lowAddr = (short) (offset & 0xffff);
      byte highAddr = (byte) ((offset >> 16) & 0xff);
      FlashCmdResponse resp = enc.doCmd(cFLCReadFobEvtFile, highAddr, lowAddr, null);
      if (resp == null) {
        SupportLog.log(getFriendlyErrorMessage(cFLCReadFobEvtFile, highAddr, "Could not read fob event bytes at: " + lowAddr));
        throw new DeviceCmdFailedException("Cannot read fob event bytes");
      }

      int eventsLength = resp.payload.length;
      // The offset moves past the whole payload but only whole records are copied: a 25-byte reply
      // adds two records, writes 20 bytes and moves the offset by 25.
      offset += eventsLength;
      int newEvents = (eventsLength / cFLEventSize);
      read += newEvents;

      // An empty reply adds nothing; ten in a row throw, and any non-empty reply resets the
      // counter.
      if (resp.payload.length == 0) {
        if (++emptyReadCount >= 10)
          throw new DeviceCmdFailedException("payload empty too often");
        else
          continue;
      } else {
        emptyReadCount = 0;
      }

      for (int i = 0; i < (newEvents * cFLEventSize); i++) {
        bs.write(resp.payload[i]);
      }
    }

    return bs.toByteArray();
  }

  // ----------------------------------------------------------------------
  @SuppressWarnings("ConstantConditions")
  public static void clearFobEvents(IREncoder10 enc) throws DeviceCmdFailedException {
    // Returns silently if fob info cannot be read. Needs a non-null status, so a fob below firmware
    // 3.00 fails.
    FobInfo oldFob = readFobInfo(enc);
    if (null == oldFob)
      return;
    if (null == oldFob.getStatus())
      throw new DeviceCmdFailedException("cannot clear the events of a fob below firmware 3.00");

    int startSect;
    // Start sector is the event count divided by cFlashEventPSector rounded up, with a floor of 1:
    // 1000 events gives 1000/409 = 2 with a remainder, so 3; 818 gives exactly 2; 409 or fewer
    // gives 1.
    if (oldFob.getStatus().eventCount > cFlashEventPSector) {
      int tmpSect = oldFob.getStatus().eventCount / cFlashEventPSector;
      if (tmpSect * cFlashEventPSector != oldFob.getStatus().eventCount)
        tmpSect += 1;
      startSect = tmpSect;
    } else {
      startSect = 1;
    }

    if (startSect < 0) {
      startSect = 256 - startSect;
    }
    // The sector goes as the third doCmd argument with no payload; only a null response counts as
    // failure.
    FlashCmdResponse resp = enc.doCmd(cFLCConfigFob, cRemoveEvent_Cfg, startSect, null);
    if (resp == null) {
      SupportLog.log(getFriendlyErrorMessage(cFLCConfigFob, cRemoveEvent_Cfg, "resp was null"));
      throw new DeviceCmdFailedException("could not remove fob events cRemoveEvent_Cfg");
    }
  }

  // ----------------------------------------------------------------------
  public static boolean sendFirmwarePacket(IREncoder10 enc, byte[] firmwareBinary)
      throws DeviceCmdFailedException, ICancellable.CancelException {
    // idx is the offset the device reports back, not a local counter: each packet is sent from the
    // current idx, and the loop ends when the reply reaches cFobBootFileSize or returns false when
    // it is negative.
    int idx = 0;
    while (idx < cFobBootFileSize) {
      FobResponse resp = enc.sendFirmwarePacket(cFLCSendFobBFile, firmwareBinary, idx);
      idx = resp.getIntResponse();
      if (idx < 0) {
        return false;
      }
    }
    return true;
  }

  // ----------------------------------------------------------------------
  public static Response processConfigFile(IREncoder10 enc, byte[] configBinary)
      throws DeviceCmdFailedException, ICancellable.CancelException {
    // Success starts false and becomes true after an accepted packet, so an empty configBinary
    // returns failure without sending anything; the message gathers each packet's own message as a
    // running log.
    Response response = new Response();
    response.setSuccess(false);
    response.setMessage("inside FobHelper::sendConfigFile, size: " + configBinary.length + "\n");

    int idx = 0;
    while (idx < configBinary.length) {
      FobResponse resp = enc.sendFirmwarePacket(cFLCSendFobFLFile, configBinary, idx);
      response.setMessage(response.getMessage() + "sendFirmwarePacket:\n");
      response.setMessage(response.getMessage() + resp.getMessage());
      response.setMessage(response.getMessage() + "--end sendFirmwarePacket--\n");
      idx = resp.getIntResponse();
      // A negative offset stops the upload and appends that offset to the message.
      if (idx < 0) {
        String message = "loading a config file failed, offset: " + idx;
        SupportLog.log(message);
        response.setMessage(response.getMessage() + message + "\n");
        return response;
      }

      response.setSuccess(true);
    }

    return response;
  }

  // ----------------------------------------------------------------------
  public static boolean verifyFobMPW(IREncoder10 enc, MasterMeta master, boolean forceSet) throws DeviceCmdFailedException {
    // A null FobInfo, from an empty config payload, returns false; a null reply inside readFobInfo
    // throws instead.
    FobInfo info = readFobInfo(enc);
    if (info == null)
      return false;

    // if logic ver < 3 cannot check for field cOperationBits
    if (info.getConfigure().vid.firmwareMajor < 3) {
      SupportLog.log("Found fob firmware < 3. Cannot verify master password.");
      return false;
    }

    // Master fobs return true before any challenge, so no password bytes are sent to them.
    if (info.getConfigure().opMode.isMaster) {
      SupportLog.log("This is a master fob. No need to verify master password.");
      return true;
    }

    // random challenge sent to the fob
    int rand = (short) new SecureRandom().nextInt();

    // get crc from random (uint16_t)
    byte[] cmd = new byte[] {
        cFLCReadFobStatus, cGetUnitID_Sta, // cmd, sub-cmd
        0, 0,
        0, 0                     // uid
    };
    // rand is a random int cast to short, and Util.uint16_to_LE writes it into bytes 4 and 5 of
    // the six-byte command image after the command, sub-code and two zero bytes; crc16 then covers
    // all six bytes.
    byte[] uid = new byte[2];
    Util.uint16_to_LE((short) rand, uid, 0);
    cmd[4] = uid[0];
    cmd[5] = uid[1];

    int crc = Util.crc16(cmd, 0, cmd.length);
    byte[] crcBytes = new byte[2];
    Util.uint16_to_LE((short) crc, crcBytes, 0);

    // The challenge bytes followed by the CRC bytes are passed to scrambleFobCode below; both
    // derive from the same rand that the getUnitID command sends next.
    byte[] uidAndCrc = new byte[] {
        cmd[4], cmd[5],       // uid
        crcBytes[0], crcBytes[1]   // crc
    };

    // send getUnitID
    FlashCmdResponse resp = enc.doCmd(cFLCReadFobStatus, cGetUnitID_Sta, rand, null);
    if (resp == null) {
      SupportLog.log(getFriendlyErrorMessage(cFLCReadFobStatus, cGetUnitID_Sta, "resp was null"));
      throw new DeviceCmdFailedException("Sending the random number failed");
    }

    // Request layout, 72 bytes: device id at 0-3, access id at 4-7, RTC data at 12-19 with 12-13
    // overwritten, operation bits 256 at 20-23 only when forceSet, scrambled password at 24-31,
    // second and minute at 34-35; all other bytes stay zero.
    byte[] req = new byte[72];
    byte[] vidFour = enc.getDeviceId().getFour();

    // Master codes are checked only after the challenge has been sent; a null code returns false
    // here.
    if (master.getMasterPw() == null || master.getAccessIdBytes() == null) {
      SupportLog.log("Master/Access Id received is null. Cannot verify master password");
      return false;
    }

    // The device id and access id must hold at least 4 bytes and the password at least 8, or the
    // copies below throw IndexOutOfBoundsException.
    System.arraycopy(vidFour, 0, req, 0, 4);
    System.arraycopy(master.getAccessIdBytes(), 0, req, 4, 4);
    if (forceSet) {
      SupportLog.log("Will try to set master password.");
      byte[] opBits = new byte[4];
      Util.uint32_to_LE(256, opBits, 0);
      System.arraycopy(opBits, 0, req, 20, 4);
    }
    // Scrambling works on a copy, so whatever scrambleFobCode does to binCode leaves the array
    // held by master untouched.
    byte[] binCode = new byte[master.getMasterPw().length];
    System.arraycopy(master.getMasterPw(), 0, binCode, 0, master.getMasterPw().length);
    Util.scrambleFobCode(8, binCode, uidAndCrc);
    System.arraycopy(binCode, 0, req, 24, 8);

    DormerexRTCType dormerexRTC = DormerexRTCType.getHexRTC();
    // Bytes 34-35 take minute and second before setToSeconds runs on the same object, and bytes
    // 12-13 take them after it, so reordering these lines changes the request.
    req[35] = dormerexRTC.minute;
    req[34] = dormerexRTC.second;
    DormerexRTCType.setToSeconds(dormerexRTC);
    System.arraycopy(dormerexRTC.data, 0, req, 12, 8);
    req[12] = dormerexRTC.second; // the packed time of day
    req[13] = dormerexRTC.minute;

    // send the verification code
    resp = enc.doCmd(cFLCAccessFob, cVerifyMPW_Acc, 0, req);
    if (resp == null) {
      SupportLog.log(getFriendlyErrorMessage(cFLCAccessFob, cVerifyMPW_Acc, "resp was null"));
      return false;
    }

    // verify
    info = readFobInfo(enc);
    if (null == info)
      return false;

    if (info.getStatus().statusBits.masterPWVerified) {
      SupportLog.log("Master verified.");
      return true;
    }

    SupportLog.log("Failed to verify master password.");
    return false;
  }

  // ----------------------------------------------------------------------
  public static boolean setFobClock(IREncoder10 enc, JsonObject response)
      throws DeviceCmdFailedException, ICancellable.CancelException {
    // Year is sent as an offset from 1996, so 2024 gives 28 before toBCD; month, day and time also
    // go through toBCD, while weekday, timezone and the DST flag stay plain bytes. A missing key
    // makes get return null and throws NullPointerException.
    byte year = Util.toBCD((byte) (response.get("Year").getAsInt() - 1996));
    byte month = Util.toBCD((byte) (response.get("Month").getAsInt()));
    byte day = Util.toBCD((byte) (response.get("Day").getAsInt()));

    byte hours = Util.toBCD((byte) (response.get("Hour").getAsInt()));
    byte minutes = Util.toBCD((byte) (response.get("Minute").getAsInt()));
    byte seconds = Util.toBCD((byte) (response.get("Second").getAsInt()));

    byte weekday = (byte) (response.get("DayOfWeek").getAsInt());
    byte timezone = (byte) (response.get("UserTimezone").getAsInt());
    byte dst = (byte) (response.get("IsDST").getAsInt());

    // Byte order is second, minute, hour, day, month, weekday, year, timezone; a DST value of
    // exactly 1 sets the top bit of the timezone byte, so timezone 5 with DST becomes 0x85.
    byte[] settings = new byte[8];
    settings[0] = seconds;
    settings[1] = minutes;
    settings[2] = hours;
    settings[3] = day;
    settings[4] = month;
    settings[5] = weekday;
    settings[6] = year;
    settings[7] = timezone;
    if (dst == 1)
      settings[7] |= 1 << 7;

    FlashCmdResponse resp = enc.doCmd(cFLCConfigFob, cSetRealTime_Cfg, 0, settings);
    if (resp == null) {
      SupportLog.log(getFriendlyErrorMessage(cFLCConfigFob, cSetRealTime_Cfg, "resp was null"));
      throw new DeviceCmdFailedException("Cannot set fob clock");
    }

    // Unlike the other setters here, the result reflects the fob's confirmStatus and not just a
    // non-null reply.
    return resp.confirmStatus == (byte) 0; // 0 means OK
  }

  // ----------------------------------------------------------------------
  public static boolean setFobConfigId(IREncoder10 enc, int fobId) throws DeviceCmdFailedException {
    // The id goes as a four-byte payload written by Util.uint32_to_LE; any non-null reply returns
    // true.
    byte[] fobIdBytes = new byte[4];
    Util.uint32_to_LE(fobId, fobIdBytes, 0);

    FlashCmdResponse resp = enc.doCmd(cFLCConfigFob, cSetConfigID_Cfg, 0, fobIdBytes);
    if (resp == null) {
      SupportLog.log(getFriendlyErrorMessage(cFLCConfigFob, cSetConfigID_Cfg, "resp was null"));
      throw new DeviceCmdFailedException("Cannot set fob config id");
    }

    return true;
  }

  // ----------------------------------------------------------------------
  public static boolean clearBlockedFob(IREncoder10 enc) throws DeviceCmdFailedException {
    // Returns true for any non-null reply and throws otherwise, so callers see failure only as an
    // exception.
    FlashCmdResponse resp = enc.doCmd(cFLCConfigFob, cUnblockFob_Cfg, 0, null);
    if (resp == null) {
      SupportLog.log(getFriendlyErrorMessage(cFLCConfigFob, cUnblockFob_Cfg, "resp was null"));
      throw new DeviceCmdFailedException("Cannot set unblock fob");
    }
    return true;
  }

  // ----------------------------------------------------------------------
  public static boolean setDSTReversed(IREncoder10 enc, boolean setBWard) throws DeviceCmdFailedException, ICancellable.CancelException {
    // The flag is passed as 1 or 0 in the third doCmd argument, with no payload.
    FlashCmdResponse resp = enc.doCmd(cFLCConfigFob, cSetSpringBWard_Cfg, (setBWard) ? 1 : 0, null);
    if (resp == null) {
      SupportLog.log(getFriendlyErrorMessage(cFLCConfigFob, cSetSpringBWard_Cfg, "resp was null"));
      throw new DeviceCmdFailedException("Cannot set unblock fob");
    }
    return true;
  }
}
