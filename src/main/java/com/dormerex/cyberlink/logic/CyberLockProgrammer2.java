/*
 * Drives a USB HID programmer that talks to locks using an 8-byte frame header: command byte,
 * status byte, little-endian payload length, little-endian address, and a CRC16 over the first six
 * bytes, followed by any payload and its own CRC16. Three request paths share one HIDComm
 * connection: doCmd with send_FlashCmdType/recv_FlashCmdType, doLockCmd with
 * send_LockCmdType/recv_LockCmdType, and SendCommandToGen2Lock, which serializes FlashCmd objects
 * and parses replies through Gen2ReadStream. The first two retry loops share the mShouldPurge flag
 * with their receive methods, so a rejected reply decides whether the next attempt resends or only
 * reads again. Each attempt checks cancellation first, and the programmer's device ID is read once
 * and then cached.
 */
package com.dormerex.cyberlink.logic;

import android.util.Log;

import com.dormerex.cyberlink.R;
import com.dormerex.cyberlink.hid.HIDComm;
import com.dormerex.cyberlink.logic.gen2lock.Constants;
import com.dormerex.cyberlink.logic.gen2lock.FlashCmd;
import com.dormerex.cyberlink.logic.gen2lock.LockSocket;
import com.dormerex.cyberlink.logic.generated.FlashCmdHeader;

import java.util.Locale;

/**
 * Implements LockSocket so that gen2 lock code can send FlashCmd requests through
 * SendCommandToGen2Lock. The firmware upload uses the same path.
 */
public class CyberLockProgrammer2 implements LockSocket {

    private static final String TAG = "USBProgrammer";

    public static final int HID_PRODUCT_ID = 0x143;

    private final CancelChecker mCancelChecker;
    private final HIDComm mHIDCon;
    /**
     * When true, the next attempt in doCmd or doLockCmd drains pending reports and resends. The
     * receive methods set it false when a report arrived but was rejected, for example because its
     * command byte did not match. The next attempt then only reads another report instead of
     * sending the command again.
     */
    private boolean mShouldPurge = false;


    /**
     * Stays null until getDeviceId reads an ID whose CRC checks out.
     */
    private DormerexLongId mDeviceId;

    public CyberLockProgrammer2(HIDComm hidComm, CancelChecker cancelChecker){
        this.mHIDCon = hidComm;
        this.mCancelChecker = cancelChecker;
    }

    /**
     * Read until an ID passes its CRC, then cached, so later calls never touch USB.
     */
    public DormerexLongId getDeviceId() throws DeviceCmdFailedEx, CancelException {
        if (mDeviceId == null){
            // Reads the drive status with cReadConfig_Sta; the ID sits in the reply payload
            // starting at offset 4.
            FlashCmdResponse resp = doLockCmd(cFLCReadDriveStatus,cReadConfig_Sta,0,null,null);
            if (resp == null){
                throw new DeviceCmdFailedEx("USB Connection Lost");
            }else{
                DormerexLongId id = new DormerexLongId(resp.payload, 4);
                // Throwing here leaves mDeviceId null, so the next call reads from the device
                // again.
                if (!id.IsCrcOK())
                    throw new DeviceCmdFailedEx("Corrupt device ID");
                mDeviceId = id;
            }
        }
        return mDeviceId;
    }

    /**
     * Makes up to five attempts. Any DeviceCmdFailedEx from the receive step, including its
     * timeout and corrupt-response subclasses, is logged and followed by a 250 ms pause. After the
     * fifth failure it returns null rather than throwing. Exceptions from purging or sending are
     * not caught and leave immediately.
     */
    public FlashCmdResponse doCmd(int cmdID, int status, int addr, byte[] payload) throws DeviceCmdFailedEx, CancelException {
        // Forces the first attempt to purge and send.
        mShouldPurge = true;
        for (int attempt = 0, maxAttempt = 5; attempt < maxAttempt; attempt += 1) {
            mCancelChecker.CheckCancel();
            if (mShouldPurge) {
                purgeRecv();
                send_FlashCmdType(cmdID, status, addr, payload);
            }
            // Reset before each receive, so only a rejection during this attempt's receive
            // suppresses the next resend.
            mShouldPurge = true;
            try {
                return recv_FlashCmdType(cmdID, 2000);
            } catch (DeviceCmdFailedEx e) {
                SupportLog.log("RETRY! " + e.getMessage());
                Util.sleep(250);
            }
        }
        return null;
    }

    /**
     * Drains queued reports with a zero timeout until receiveReport returns null. There is no
     * cancel check here. The 27th consecutive non-null report throws, because the limit test only
     * runs after a non-null read.
     */
    private void purgeRecv() {
        for (int it = 0, it2max = 25; true; it += 1) {
            byte[] purgeResp = mHIDCon.receiveReport(0);
            if (purgeResp == null) break;
            if (it > it2max)
                throw new DeviceCmdFailedEx("Purge failed");
        }
    }

    /**
     * Waits up to recvTimeout per read, so even an empty queue costs one full wait; that is 125 ms
     * in doLockCmd. The limit test runs before the null test, so after 101 consecutive non-null
     * reports the next read throws even if it returns null.
     */
    public void purgeRecv(int recvTimeout) {
        for (int it = 0, it2max = 100; true; it += 1) {
            mCancelChecker.CheckCancel();
            byte[] purgeResp = mHIDCon.receiveReport(recvTimeout);
            if (purgeResp != null) {
                debugPurge(purgeResp);
            }
            if (it > it2max)
                throw new DeviceCmdFailedEx("Purge failed");
            if (purgeResp == null)
                break;
        }
    }

    /**
     * Only logs. It recognizes unsolicited access-drive frames whose header has dbytes 12 and zero
     * addr and crc fields, and names them as lock-in or lock-out events.
     */
    private void debugPurge(byte[] data) {
        if (data[0] == cFLCAccessDrive) {
            FlashCmdHeader header = FlashCmdHeader.FromBytes(data, 0);
            if (header.dbytes == 12 && header.addr == 0 && header.crc == 0) {
                if (header.status == cCyberLockIn_Acc) {
                    SupportLog.log("Ignore lock IN event");
                } else if (header.status == cCyberLockOut_Acc) {
                    SupportLog.log("Ignore lock OUT event");
                }
            }
        }
    }

    /**
     * Frame size is 8 header bytes plus the payload plus 2 CRC bytes when a payload is present.
     * For a 10-byte payload the buffer is 20 bytes: payload at 8..17 and its CRC16 at 18..19. With
     * a null payload the frame is just the 8-byte header.
     */
    private void send_FlashCmdType(int cmdType, int status, int addr, byte[] payload) {
        int payLen = (payload != null) ? payload.length : 0;
        int reportOffset = 0;
        if (payLen > 0) reportOffset += 2;
        byte[] sendBuffer = new byte[HEADER_SIZE + payLen + reportOffset];
        sendBuffer[0] = (byte) cmdType;
        sendBuffer[1] = (byte) status;
        // Length and address are cast to 16 bits, so an address above 0xFFFF wraps.
        Util.uint16_to_LE((short) payLen, sendBuffer, 2);
        Util.uint16_to_LE((short) addr, sendBuffer, 4);
        // The header CRC covers bytes 0..5 and is stored in bytes 6..7.
        int crc = Util.Crc16(sendBuffer, 0, 6);
        Util.uint16_to_LE((short) crc, sendBuffer, 6);
        Log.d(TAG, "cmd sent: " + Util.bytes2hex(sendBuffer, true, 0, HEADER_SIZE) + "\n");
        if (payload != null) {
            System.arraycopy(payload, 0, sendBuffer, HEADER_SIZE, payLen);
            crc = Util.Crc16(payload, 0, payLen);
            Util.uint16_to_LE((short) crc, sendBuffer, HEADER_SIZE + payLen);
        }
        mHIDCon.sendAll(sendBuffer);
    }

    /**
     * Validates the first report in a fixed order: command echo, then confirmStatus, then the
     * all-zero header, then size. An all-zero header has command byte 0, so the all-zero check can
     * only fire when cmdType is 0; any other command fails the echo test first.
     */
    private FlashCmdResponse recv_FlashCmdType(int cmdType, int timeoutMS) throws DeviceCmdTimeoutEx, DeviceCorruptResponseEx,
            DeviceCmdFailedEx {
        byte[] replyHeader = mHIDCon.receiveReport(timeoutMS);
        if (replyHeader == null)
            throw new DeviceCmdTimeoutEx("response header timed out");
        Log.d(TAG, "resp recv: " + Util.bytes2hex(replyHeader, true, 0, HEADER_SIZE) + "\n");
        FlashCmdResponse resp = new FlashCmdResponse();
        resp.cmd = replyHeader[0];
        resp.status = replyHeader[1];
        int dbytes = Util.uint16_from_LE(replyHeader, 2);
        resp.addr = Util.uint16_from_LE(replyHeader, 4);
        resp.confirmStatus = Util.uint16_from_LE(replyHeader, 6);
        boolean isAllZero = true;
        for (int i = 0; i < HEADER_SIZE; i += 1) {
            if (replyHeader[i] != 0) {
                isAllZero = false;
                break;
            }
        }


        // Clearing mShouldPurge makes doCmd read the next report without resending, treating this
        // report as unrelated traffic while the real reply may still follow.
        if (resp.cmd != cmdType) {
            mShouldPurge = false;
            Log.d(TAG, "response cmd not match cmd sent");
            throw new DeviceCorruptResponseEx();
        }
        if (resp.confirmStatus != 0) {
            mShouldPurge = false;
            // A confirmStatus of 0x0F is reported as a timeout; every other non-zero value counts
            // as a corrupt response.
            if (resp.confirmStatus == 0x0F) {
                Log.d(TAG, "device timed out");
                throw new DeviceCmdTimeoutEx("device timed out");
            } else {
                Log.d(TAG, "confirmStatus not zero (" + resp.confirmStatus + ")");
                throw new DeviceCorruptResponseEx();
            }
        }
        if (isAllZero) {
            Log.d(TAG, "all Zeros");
            throw new DeviceCorruptResponseEx();
        }
        // Sizes above 16384 throw the base DeviceCmdFailedEx; doCmd still retries it, but
        // readUsbReport lets it through.
        if (dbytes > 16 * 1024) {
            Log.d(TAG, "insane response size, dbytes: " + dbytes);
            throw new DeviceCmdFailedEx("insane response size");
        }
        // The buffer holds the payload plus its 2 CRC bytes, and the bytes after the header in the
        // first report are the start of the payload. With 64-byte reports and dbytes 100, the
        // buffer is 102 bytes: 56 are copied from the header report and receiveAll reads the other
        // 46 within 1000 ms.
        if (dbytes > 0) {
            byte[] buff = new byte[dbytes + 2];
            int readAfterHdr = replyHeader.length - HEADER_SIZE;
            // For short payloads, for example dbytes 10, only 12 of the trailing report bytes are
            // used and the rest of the report is dropped.
            if (readAfterHdr > buff.length) readAfterHdr = buff.length;
            System.arraycopy(replyHeader, HEADER_SIZE, buff, 0, readAfterHdr);
            if (!mHIDCon.receiveAll(buff, readAfterHdr, buff.length - readAfterHdr, 1000)) {
                throw new DeviceCmdTimeoutEx("response payload timed out");
            }
            // The last two buffer bytes carry the CRC16 of the payload.
            int crc = Util.uint16_from_LE(buff, buff.length - 2);
            int calcCrc = Util.Crc16(buff, 0, buff.length - 2);
            if (crc != calcCrc) {
                throw new DeviceCorruptResponseEx();
            }
            resp.payload = new byte[dbytes];
            System.arraycopy(buff, 0, resp.payload, 0, resp.payload.length);
        } else {
            resp.payload = new byte[0];
        }
        return resp;
    }

    /**
     * Reads a reply without sending anything; waitForLockIn uses it to watch for unsolicited
     * events. Only timeouts and corrupt responses turn into null. The oversize-response
     * DeviceCmdFailedEx still propagates.
     */
    public FlashCmdResponse readUsbReport(int cmdType, int timeoutMS) throws DeviceCmdFailedEx {
        try {
            return recv_FlashCmdType(cmdType, timeoutMS);
        } catch (DeviceCmdTimeoutEx e) {
            // timeouts are possible, so ignore them.
            return null;
        } catch (DeviceCorruptResponseEx e2) {
            // corrupt result is also possible, so ignore
            return null;
        }
    }

    /**
     * Works like doCmd, but purges with a 125 ms wait and catches every Exception from the receive
     * step. After five failures it throws instead of returning null. A null returned by
     * recv_LockCmdType during a streamed download is passed straight back to the caller.
     */
    public FlashCmdResponse doLockCmd(int cmdTypeOriginal, int cmdStatusOriginal, int addr, byte[] payload, WorkerUpdateUI wrk) throws DeviceCmdFailedEx,
            CancelException {
        mShouldPurge = true;
        for (int attempt = 0, maxAttempt = 5; attempt < maxAttempt; attempt += 1) {
            mCancelChecker.CheckCancel();
            if (mShouldPurge) {
                purgeRecv(125);
                send_LockCmdType(cmdTypeOriginal, cmdStatusOriginal, addr, payload);
            }
            mShouldPurge = true;
            try {
                return recv_LockCmdType(cmdTypeOriginal, cmdStatusOriginal, wrk);
            } catch (Exception e) {
                Log.d(TAG, "RETRY: " + e.getMessage());
                Util.sleep(250);
            }
        }
        throw new DeviceCmdFailedEx("Error running lock command");
    }

    /**
     * Builds the same frame layout as send_FlashCmdType; only the logging and the casts before
     * uint16_to_LE differ.
     */
    private void send_LockCmdType(int cmdType, int status, int addr, byte[] payload) {
        int payLen = (payload != null) ? payload.length : 0;
        int reportOffset = 0;
        if (payLen > 0) reportOffset += 2;
        byte[] sendBuffer = new byte[HEADER_SIZE + payLen + reportOffset];
        sendBuffer[0] = (byte) cmdType;
        sendBuffer[1] = (byte) status;
        Util.uint16_to_LE(payLen, sendBuffer, 2);
        Util.uint16_to_LE((short) addr, sendBuffer, 4);
        int crc = Util.Crc16(sendBuffer, 0, 6);
        Util.uint16_to_LE(crc, sendBuffer, 6);
        Log.d(TAG, "cmd header: " + Util.bytes2hex(sendBuffer, true, -1, HEADER_SIZE));
        if (payload != null) {
            System.arraycopy(payload, 0, sendBuffer, HEADER_SIZE, payLen);
            crc = Util.Crc16(payload, 0, payLen);
            Util.uint16_to_LE(crc, sendBuffer, HEADER_SIZE + payLen);
        }
        mHIDCon.sendAll(sendBuffer);
    }

    /**
     * Waits up to 3000 ms for the header report. Unlike recv_FlashCmdType, it also clears
     * mShouldPurge for an all-zero header or an oversize length, so doLockCmd reads again instead
     * of resending in those cases.
     */
    private FlashCmdResponse recv_LockCmdType(int cmdType, int cmdStatus, WorkerUpdateUI wrk) throws DeviceCmdFailedEx {
        byte[] replyHeader = mHIDCon.receiveReport(3000);
        if (replyHeader == null) {
            throw new DeviceCmdTimeoutEx("timeout");
        }
        FlashCmdResponse resp = new FlashCmdResponse();
        resp.cmd = replyHeader[0];
        resp.status = replyHeader[1];
        int dbytes = Util.uint16_from_LE(replyHeader, 2);
        resp.addr = Util.uint16_from_LE(replyHeader, 4);
        resp.confirmStatus = Util.uint16_from_LE(replyHeader, 6);
        Log.d(TAG, "resp header: " + Util.bytes2hex(replyHeader, true, -1, HEADER_SIZE) + "\n");

        boolean bIsAllZero = true;
        for (int i = 0; i < HEADER_SIZE; i += 1) {
            if (replyHeader[i] != 0) {
                bIsAllZero = false;
                break;
            }
        }

        if (resp.cmd != cmdType) {
            mShouldPurge = false;
            Log.d(TAG, "response cmd not match cmd sent");
            throw new DeviceCorruptResponseEx();
        }

        if (resp.confirmStatus != 0) {
            mShouldPurge = false;
            if (resp.confirmStatus == 0x0F) {
                throw new DeviceCmdTimeoutEx("timeout");
            } else {
                throw new DeviceCorruptResponseEx();
            }
        }

        if (bIsAllZero) {
            mShouldPurge = false;
            Log.d(TAG, "all zeros");
            throw new DeviceCorruptResponseEx();
        }

        if (dbytes > 16 * 1024) {
            mShouldPurge = false; // keep retrying
            Log.d(TAG, "all zeros");
            throw new DeviceCmdFailedEx("Insane response size: " + dbytes);
        }

        if (dbytes > 0) {
            byte[] buff = new byte[dbytes + 2];
            int iTotalRead = 0;
            // Event and status downloads on cFLCAccessDrive arrive as a stream of reports, each
            // carrying one cCLEventSize record, and are read in the loop below.
            if (cmdType != cFLCAccessDrive || (cmdStatus != cDLoadCyberLockEvent_Acc && cmdStatus != cDLoadCyberLockStatus_Acc)) {
                // Other replies are read after the loop: the header report's payload bytes, then the rest.
                iTotalRead = buff.length;
            }

            // Progress is reported before each read. A report missing for 1000 ms ends the
            // download with null rather than an exception.
            while (iTotalRead < buff.length) {
                if (wrk != null) {
                    wrk.wrkProgressIncrement(iTotalRead, buff.length);
                }
                byte[] report = mHIDCon.receiveReport(1000);
                if (report == null) {
                    return null;
                }

                if ((cmdType == cFLCAccessDrive) &&
                        ((cmdStatus == cDLoadCyberLockEvent_Acc) || (cmdStatus == cDLoadCyberLockStatus_Acc))) {
                    // Only the first 7 bytes of each streamed report are kept, as one record.
                    System.arraycopy(report, 0, buff, iTotalRead, cCLEventSize);
                    // An event download stops at a record whose first byte is cCLastLockEvent. A
                    // status download stops at a cCLockDateEvent record, or at the record that
                    // starts at offset 42 (7 × 6), which is the seventh record. The returned
                    // payload includes the record that ended the stream; ending at offset 21 gives
                    // 28 bytes. This path has no CRC check.
                    if (((cmdType == cFLCAccessDrive) && (cmdStatus == cDLoadCyberLockEvent_Acc) && (buff[iTotalRead] == cCLastLockEvent)) ||
                            ((cmdStatus == cDLoadCyberLockStatus_Acc) && (buff[iTotalRead] == cCLockDateEvent)) ||
                            ((cmdStatus == cDLoadCyberLockStatus_Acc) && (iTotalRead == (cCLEventSize * 6)))) {

                            resp.payload = new byte[iTotalRead + cCLEventSize];
                        System.arraycopy(buff, 0, resp.payload, 0, resp.payload.length);
                        return resp;
                    }
                    iTotalRead += cCLEventSize;
                }else {
                    System.arraycopy(report, 0, buff, iTotalRead, report.length);
                    iTotalRead += cHIDPSize;
                }
            }


            // Non-streamed replies are assembled the same way as in recv_FlashCmdType: the header
            // report's trailing bytes, then receiveAll for the rest with a 1000 ms wait.
            iTotalRead = replyHeader.length - HEADER_SIZE;
            if (iTotalRead > buff.length) iTotalRead = buff.length;
            System.arraycopy(replyHeader, HEADER_SIZE, buff, 0, iTotalRead);
            if (!mHIDCon.receiveAll(buff, iTotalRead, buff.length - iTotalRead, 1000)) {
                throw new DeviceCmdTimeoutEx("timeout");
            }
            SupportLog.log(Util.bytes2hex(buff, true, -1, buff.length));
            int crc = Util.uint16_from_LE(buff, buff.length - 2);
            int calcCrc = Util.Crc16(buff, 0, buff.length - 2);
            if (crc != calcCrc) {
                throw new DeviceCorruptResponseEx();
            }
            resp.payload = new byte[dbytes];
            System.arraycopy(buff, 0, resp.payload, 0, resp.payload.length);
        } else {
            resp.payload = new byte[0];
        }
        return resp;

    }

    /**
     * Requires an image of exactly cDriveBootFileSize bytes (131586) and checks its two leading
     * bytes before anything is sent. It then uploads the image in cMaxIRDataSize chunks through
     * SendCommandToGen2Lock, checking wrkContext for cancellation before each chunk.
     */
    public void sendFirmware(WorkerUpdateUI uiUpdater, byte[] binb, WorkerContext wrkContext, CyberLockProgrammer2 com) {
        if (binb.length != cDriveBootFileSize)
            throw new DeviceCmdFailedEx("wrong KCG size");
        if (binb[0] != 63 || binb[1] != Constants.FlashLockFileTypes.cFLFBootFile.value)
            throw new DeviceCmdFailedEx("wrong KCG header");

        // Drains stale reports so the first chunk's reply is not confused with earlier traffic.
        purgeRecv(125);

        FlashCmd prgCmdSend = new FlashCmd("SendProgrammerFW", cFLCSendDriveBFile, 0);
        prgCmdSend.Payload = new byte[CyberLockProgrammer2.cMaxIRDataSize];
        int prgImgSize = binb.length;
        uiUpdater.wrkProgressIncrement(0, prgImgSize);
        for (int prgBufPos = 0; prgBufPos < prgImgSize;) {
            wrkContext.CheckCancel();
            int payloadSize = CyberLockProgrammer2.cMaxIRDataSize;
            if (prgImgSize - prgBufPos < payloadSize) {
                payloadSize = prgImgSize - prgBufPos;
            }
            // The chunk offset is split across the frame fields: low 16 bits in Addr, bits 16..23
            // in Status. The last chunk starts at 130560 (0x1FE00), giving Addr 0xFE00 and Status
            // 1. It carries the final 1026 bytes after 51 full 2560-byte chunks.
            prgCmdSend.Addr = prgBufPos & 0xFFFF;
            prgCmdSend.Status = (prgBufPos >> 16) & 0xFF;

            // Resize the send buffer for the last, shorter chunk
            if (prgCmdSend.Payload.length != payloadSize) {
                prgCmdSend.Payload = new byte[payloadSize];
            }

            System.arraycopy(binb, prgBufPos, prgCmdSend.Payload, 0, prgCmdSend.Payload.length);
            sendCommandToProgrammer(prgCmdSend, 0);
            prgBufPos += payloadSize;
            uiUpdater.wrkProgressIncrement(prgBufPos, prgImgSize);
        }
    }

    /**
     * With minResponseSize 0, any success reply is accepted except a one-byte non-zero lock
     * status.
     */
    public void sendCommandToProgrammer(FlashCmd fcmd, int minResponseSize) {
        SendCommandToGen2Lock(fcmd, minResponseSize);
    }

    public void close() {
        mHIDCon.close();
    }

    /**
     * Polls in 500 ms reads. A waitInMillis of 0 or less never times out, and this loop does not
     * check for cancellation. The deadline is tested before each read, so the method can return up
     * to about one read period late. Only a cFLCAccessDrive report with status cCyberLockIn_Acc
     * ends the wait; lock-out events, timeouts and corrupt reports are skipped.
     */
    public LockCmdResponse waitForLockIn(long waitInMillis) {
        long timeNow = System.currentTimeMillis();
        while (true) {
            if (waitInMillis <= 0 || System.currentTimeMillis() <= timeNow + waitInMillis) {
                FlashCmdResponse fcmd = readUsbReport(cFLCAccessDrive, 500);
                if (fcmd != null) {
                    if (fcmd.status == cCyberLockIn_Acc) {
                        LockCmdResponse lcmd = new LockCmdResponse();
                        // Lock replies share one layout: result, lock response, delay and mode
                        // bytes, then the lock ID from offset 4.
                        lcmd.result = fcmd.payload[0];
                        lcmd.lockResp = fcmd.payload[1];
                        lcmd.lockDelay = fcmd.payload[2];
                        lcmd.lockMode = fcmd.payload[3];
                        lcmd.lockID = new DormerexLongId(fcmd.payload, 4);
                        LockCmdResponse.validateLock(lcmd);
                        return lcmd;
                    }
                }
            } else {
                return null;
            }
        }
    }

    /**
     * The parsed response is only passed to validateLock and is not returned.
     */
    public void reloadCyberLock() {
        FlashCmdResponse prgResp = doLockCmd(cFLCAccessDrive, cReloadCyberLock_Acc, 0, null, null);
        LockCmdResponse cmd = new LockCmdResponse();
        cmd.result = prgResp.payload[0];
        cmd.lockResp = prgResp.payload[1];
        cmd.lockDelay = prgResp.payload[2];
        cmd.lockMode = prgResp.payload[3];
        cmd.lockID = new DormerexLongId(prgResp.payload, 4);

        LockCmdResponse.validateLock(cmd);
    }

    public LockCmdResponse readLockID() {
        FlashCmdResponse prgResp = doLockCmd(cFLCAccessDrive, cGetCyberLockID_Acc, 0, null, null);
        LockCmdResponse cmd = new LockCmdResponse();
        cmd.result = prgResp.payload[0];
        cmd.lockResp = prgResp.payload[1];
        cmd.lockDelay = prgResp.payload[2];
        cmd.lockMode = prgResp.payload[3];
        cmd.lockID = new DormerexLongId(prgResp.payload, 4);
        LockCmdResponse.validateLock(cmd);
        return cmd;
    }

    private static final int fixedTimeout = 1000;

    /**
     * Framing is left to FlashCmd.ToBytes instead of the send_* builders above.
     */
    private void sendFlashCmd(FlashCmd fcmd) {
        SupportLog.log("gen2Cmd: " + fcmd.DebugName);
        byte[] sendBuffer = fcmd.ToBytes();
        mHIDCon.sendAll(sendBuffer);
    }

    /**
     * Reads exactly 8 header bytes, so the rest of that report carries over into the payload read
     * through the same stream. Each call creates a fresh stream, so report bytes left after the
     * payload CRC are discarded. A non-success status or a non-positive length returns an empty
     * payload without further reads.
     */
    private FlashCmd readFlashCmdResponse() {
        Gen2ReadStream conStream = new Gen2ReadStream(mHIDCon);
        byte[] respHeader = new byte[HEADER_SIZE];
        conStream.Read(respHeader, 0, respHeader.length);
        FlashCmd ret = new FlashCmd("response", 0, 0);
        int dbytes = ret.ParseHeaderBytes(respHeader);
        if (ret.ResponseError != Constants.KLConfirmStatus.CmdSuccess || dbytes <= 0) {
            ret.Payload = new byte[0];
        } else {
            byte[] rdBuffer = new byte[dbytes + 2];
            conStream.Read(rdBuffer, 0, rdBuffer.length);
            int crc = Util.Crc16(rdBuffer, 0, rdBuffer.length - 2);
            int crc2 = Util.uint16_from_LE(rdBuffer, rdBuffer.length - 2);
            if (crc == crc2) {
                ret.Payload = new byte[rdBuffer.length - 2];
                System.arraycopy(rdBuffer, 0, ret.Payload, 0, ret.Payload.length);
            } else {
                // This exception is the only one SendCommandToGen2Lock catches and retries. A
                // stream timeout propagates out of the retry loop.
                throw new DeviceCorruptResponseEx();
            }
        }
        return ret;
    }

    /**
     * Presents the sequence of HID reports as one byte stream. It keeps the current report and a
     * read position, and fetches a new report only when the current one is used up. Reading 8 and
     * then 102 bytes from 64-byte reports takes bytes 0..7 of the first report, then its remaining
     * 56 bytes and 46 bytes of the second.
     */
    public static class Gen2ReadStream {
        public Gen2ReadStream(HIDComm conn) {
            this.conn = conn;
        }

        private final HIDComm conn;
        private int reportOffset;
        private byte[] report;

        public void Read(byte[] buff, int offset, int count) {
            int numRead = 0;

            while (numRead < count) {
                if (report == null || reportOffset >= report.length) {
                    reportOffset = 0;
                    // Each refill waits up to 6000 ms; no report in that time throws
                    // DeviceCmdTimeoutEx.
                    report = conn.receiveReport(6000);
                    if (report == null) {
                        throw new DeviceCmdTimeoutEx("Lock comm timeout");
                    }
                }

                int maxReportCopy = report.length - reportOffset;
                int remaining = count - numRead;
                int bytesToCopy = maxReportCopy;
                // Copies the smaller of what is left in the report and what is still requested.
                if (remaining <= bytesToCopy)
                    bytesToCopy = remaining;
                System.arraycopy(report, reportOffset, buff, offset + numRead, bytesToCopy);
                numRead += bytesToCopy;
                reportOffset += bytesToCopy;
            }
        }
    }

    @Override
    public FlashCmd SendCommandToGen2Lock(FlashCmd fcmd, int minResponseSize) {
        // Every log line and error message names the command, so an empty DebugName is rejected.
        if (fcmd.DebugName.equals(""))
            throw new IllegalArgumentException("DebugName was not set!");
        // Thrown unchanged if maxSendAttempts is 0; otherwise replaced by each failed attempt's
        // error.
        DeviceCmdFailedEx save = new DeviceCmdFailedEx("unknown error");
        Stopwatch watch = new Stopwatch();
        watch.restart();
        for (int attempt = 0; attempt < fcmd.maxSendAttempts; attempt += 1) {
            mCancelChecker.CheckCancel();
            // The 5000 ms budget is measured from before the first send and checked before each
            // attempt, so a slow run ends with LockCmdEx instead of the last error.
            if (watch.elapsedMillis() >= 5000) {
                SupportLog.log("Taking too long. Lock was probably removed");
                throw new LockCmdEx(I18N._T(R.string.failed_to_communicate_with_lock));
            }
            if (attempt > 0) {
                SupportLog.log(String.format(Locale.US, "Retrying %s (attempt %d of %d ) due to %s", fcmd.DebugName, attempt + 1, fcmd.maxSendAttempts, save.getMessage()));
                // Only retries purge, with a 250 ms read wait, before resending.
                purgeRecv(250);
            }
            sendFlashCmd(fcmd);
            FlashCmd responseCmd;
            try {
                responseCmd = readFlashCmdResponse();
            } catch (DeviceCorruptResponseEx err) {
                save = err;
                SupportLog.log("error: " + save);
                continue;
            }
            if (!fcmd.isMatched(responseCmd)) {
                // A mismatched reply is stored and retried, not thrown.
                save = new DeviceCmdFailedEx(String.format("(%s): response mismatch %s (sent %s)", fcmd.DebugName, responseCmd.ToString(), fcmd.ToString()));
            } else {
                if (responseCmd.ResponseError == Constants.KLConfirmStatus.CmdSuccess) {
                    // A success header with a single non-zero payload byte carries a lock-side
                    // status, which fails immediately without retrying. UnmatchedMPW maps to the
                    // access-code message.
                    if (responseCmd.Payload.length == 1 && responseCmd.Payload[0] != 0) {
                        byte lockStatus = responseCmd.Payload[0];
                        if (lockStatus == Constants.KLConfirmStatus.UnmatchedMPW.value) {
                            throw new LockCmdEx(I18N._T(R.string.access_code_failed));
                        }
                        String errMsg = "Confirm status value is null";
                        for (Constants.KLConfirmStatus s : Constants.KLConfirmStatus.values())
                            if (s.value == lockStatus) errMsg = Constants.KCConfirmStatusToString(s);
                        throw new DeviceCmdFailedEx(String.format("%s: %s (code 0x%x)", fcmd.DebugName, errMsg, lockStatus));
                    } else {
                        // A short payload fails at once instead of being retried.
                        if (responseCmd.Payload.length < minResponseSize) {
                            throw new DeviceCmdFailedEx(String.format("%s: response too small (got %d, needed %d)", fcmd.DebugName, responseCmd.Payload.length, minResponseSize));
                        } else {
                            if (attempt > 0) {
                                SupportLog.log(String.format("%s succeeded after retry", fcmd.DebugName));
                            }
                            return responseCmd;
                        }
                    }
                } else {
                    // error handling
                    String errMsg = Constants.KCConfirmStatusToString(responseCmd.ResponseError);
                    DeviceCmdFailedEx exErr = new DeviceCmdFailedEx(String.format(Locale.US, "%s (%s): error %d ", fcmd.DebugName, errMsg, responseCmd.ResponseError.value));
                    // These three statuses fail immediately; every other error status is stored
                    // and retried.
                    if (responseCmd.ResponseError == Constants.KLConfirmStatus.NotAuthorized || responseCmd.ResponseError == Constants.KLConfirmStatus.WrongState1 || responseCmd.ResponseError == Constants.KLConfirmStatus.WrongState12) {
                        throw exErr;
                    }
                    save = exErr;

                }
            }
        }
        // After all attempts, the error from the last failed attempt is thrown.
        throw save;

    }

    public String getProductName(){
        return "CyberLock Programmer II";
    }
    
    /**
     * Streamed downloads are built from 7-byte records, and the event codes below mark where a
     * download stops.
     */
    public static final int cCLEventSize = 7;
    public static final int cCKWrongPWEvent = 14;
    public static final int cCLastLockEvent = 50;
    public static final int cCLockDateEvent = 32;

    /**
     * Chunk size for the firmware upload.
     */
    public static final int cMaxIRDataSize = 2560;
    /**
     * Required firmware image size: 131072 + 512 + 2 = 131586 bytes.
     */
    public static final int cDriveBootFileSize = 128 * 1024 + 512 + 2;
    public static final int cHIDPSize = 64;
    /**
     * Frame header size shared by every send and receive path.
     */
    public static final int HEADER_SIZE = 8;

    // Config
    public static final int cFLCConfigDrive = 0;
    public static final int cFLCReadDriveStatus = 1;
    /**
     * Command codes go in header byte 0; the _Acc values below go in byte 1 (status) together with
     * cFLCAccessDrive.
     */
    public static final int cFLCAccessDrive = 2;
    public static final int cFLCSendDriveBFile = 6;

    // Status parameters
    public static final int cReadConfig_Sta = 0;

    // Configuration commands (confiureDrive command)
    public static final int cRemoveEvent_Cfg = 9;

    // Access commands (accessDrive command)
    public static final int cCyberLockIn_Acc = 16;
    public static final int cCyberLockOut_Acc = 17;
    public static final int cGetCyberLockID_Acc = 18;
    public static final int cOpenCyberLock_Acc = 19;
    public static final int cProgramCyberLock_Acc = 20;
    public static final int cResetCyberLock_Acc = 21;
    public static final int cDLoadCyberLockEvent_Acc = 22;
    public static final int cDLoadCyberLockStatus_Acc = 23;
    public static final int cReloadCyberLock_Acc = 24;
    public static final int cClearLockEvent_Acc = 25;

}
