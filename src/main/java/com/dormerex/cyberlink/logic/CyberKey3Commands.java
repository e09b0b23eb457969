/*
 * Sends commands to a key over an IKeyConnection. Most operations place a two-byte little-endian
 * opcode and its payload into a script packet with makePacket. doScriptPacket sends it, stamps a
 * sequence number, runs resend recovery, then checks and strips the reply code. echo2, streamTest,
 * getSyncServerData and sendFirmwarePacket send raw command headers instead. The constructors
 * register this object as the connection's response checker, and checkResponse(WebHeadType,
 * WebHeadType) judges each reply by the command that was sent. The chunked writers return the next
 * offset, which the caller passes back in until the data is used up.
 */
package com.dormerex.cyberlink.logic;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

//communication with CyberKey 3-series keys

public class CyberKey3Commands implements ResponseCheckFunc
{
    private IKeyConnection btcon;
    private CancelChecker cancelChecker;
    private Stopwatch timer;
    /**
     * Rolling 16-bit sequence number shared by script packets and stream tests; it is incremented
     * after each use and masked with 0xFFFF when sent, so wrapping past 0xFFFF restarts at 0.
     */
    private int smart_seqNum;

    /**
     * Hands this object to the connection as its response checker before anything is sent, then
     * seeds the sequence number randomly within 0..0xFFFF.
     */
    public CyberKey3Commands(IKeyConnection btcon, CancelChecker cancelChecker)
    {
        this.btcon = btcon;
        btcon.setCheckResponseFunc(this);
        this.cancelChecker = cancelChecker;

        timer = new Stopwatch();
        smart_seqNum = new Random().nextInt() & 0xFFFF;
    }

    /**
     * Same as the other constructor, but cancelChecker stays null.
     */
    public CyberKey3Commands(IKeyConnection btcon)
    {
        this.btcon = btcon;
        btcon.setCheckResponseFunc(this);
        timer = new Stopwatch();
        smart_seqNum = new Random().nextInt() & 0xFFFF;
    }

    @Override
    public String checkResponse(WebHeadType sendCmd, WebHeadType r)
    {
        switch (sendCmd.Cmd)
        {
            case WFKCommandCodes.cWFKEchoTest: //echo
                if (r.Cmd != WFKCommandCodes.cWFKConfirm || r.LastCmd != sendCmd.Cmd) return "FAIL";
                if (r.Status != 0) {
                    if (r.Status == WFKCmdConfirmStatus.cWCSCmdNotSupport)
                        return "CMD_NOT_SUPPORTED";
                    else
                        return "CMD_FAIL_0x"+Integer.toHexString(r.Status);
                }
                break;
            case WFKCommandCodes.cWFKSyncServer: //sync server data
                if (r.Cmd != sendCmd.Cmd) return "FAIL";
                break;
            case 36:
                // Besides the command code, the reply must echo both pointers of the request; a
                // nonzero status is turned into text by legacy_key.
                if (r.Cmd != sendCmd.Cmd || r.LastCmd != sendCmd.Status || r.Pointer1 != sendCmd.Pointer1 || r.Pointer2 != sendCmd.Pointer2) return "FAIL";
                if (r.Status != 0) return legacy_key.KeyAccessErrorToStr(r.Status);
                break;
            case 82:
            case 83:
                if (r.Cmd != WFKCommandCodes.cWFKConfirm || r.Status != 0 || r.LastCmd != sendCmd.Cmd) return "FAIL";
                break;
            case 80: //firmware data
                // A firmware chunk is confirmed only if the reply echoes every pointer and
                // parameter, so a confirm for a different chunk offset is rejected.
                if (r.Cmd != WFKCommandCodes.cWFKConfirm || r.LastCmd != sendCmd.Cmd || r.Pointer1 != sendCmd.Pointer1
                        || r.Pointer2 != sendCmd.Pointer2 || r.Param1 != sendCmd.Param1 || r.Param2 != sendCmd.Param2) return "FAIL";
                break;
            case WFKCommandCodes.cWFKSmartPacket: //script packet
                if (r.Cmd != WFKCommandCodes.cWFKConfirm) return "FAIL";
                // Param2 carries the sequence number, so a late confirm for an earlier packet
                // gives SEQNUM_MISMATCH rather than being taken as this packet's reply.
                if (r.Param2 != sendCmd.Param2) return "SEQNUM_MISMATCH";
                if (r.Status != 0) {
                    if (r.Status == WFKCmdConfirmStatus.cWCSCmdNotSupport)
                        return "CMD_NOT_SUPPORTED";
                    else
                        return "CMD_FAIL_0x"+Integer.toHexString(r.Status);
                }
                break;
            case WFKCommandCodes.cWFKStreamTest: //stream test
                // A null payload counts as zero bytes sent, matching streamTest with sendMode 0.
                int sendLength = sendCmd.data != null ? sendCmd.data.length : 0;
                // The key must report the byte count it received in Pointer1 and the byte count it
                // returns in DBytes, the latter equal to the count requested in Pointer2.
                if (r.Cmd != WFKCommandCodes.cWFKConfirm || r.LastCmd != sendCmd.Cmd || r.Param1 != sendCmd.Param1 || r.Param2 != sendCmd.Param2
                        || r.Pointer1 != sendLength || r.DBytes != sendCmd.Pointer2) return "FAIL";
                break;
            default:
                throw new RuntimeException("Cmd could not be validated");
        }

        return null; //no error
    }

    private byte[] doScriptPacket(byte[] packet)
    {
        return doScriptPacket(packet, true, -1);
    }

    private byte[] doScriptPacket(byte[] packet, boolean recover)
    {
        return doScriptPacket(packet, recover, -1);
    }

    //Sends a script packet (uint16 opcode + payload) and steps through the resend/retry algorithm.
    //  If a send fails, the key is asked to resend its reply for that sequence number;
    //  no more than 5 attempts are made.
    //
    //  If recover == false, give up when the key processed the packet but could not resend the reply.
    //
    //  If expectReplyCode is -1, the generic OK reply code (0xFF02) is expected.
    //
    //  Returns the reply minus its first two bytes (the response code).

    private byte[] doScriptPacket(byte[] packet, boolean recover, int expectReplyCode)
    {
        // Example: getKeyBasicInfo passes -1 and so expects SPT_Confirm, while sendCustom(7)
        // expects reply code 7.
        if(expectReplyCode == -1) expectReplyCode = ScriptPacketType.SPT_Confirm; //generic OK
        System.out.println("doScriptPacket LE=" + Util.bytes2hex(packet, false, 0, 2));

        WebHeadType send = new WebHeadType(WFKCommandCodes.cWFKSmartPacket);
        // The opcode is read from the packet's first two bytes, so the header and the payload
        // carry the same code.
        send.Param1 = Util.uint16_from_LE(packet, 0); //opcode

        send.data = packet;

        byte[] ret = null;

        //try no more than N times to send and resend and retry....
        for(int attempts = 0; ret == null; )
        {
            attempts++;
            // attempts counts loop passes, so passes one to five may send and the sixth throws;
            // each continue below uses up one attempt.
            if(attempts > 5) throw new DeviceCmdTimeoutEx("All attempts failed");

            //new packet
            send.Param2 = smart_seqNum & 0xFFFF; smart_seqNum++;

            //See if the key thinks it received this packet ok
            try
            {
                // Only these two exception types lead to a resend request; any other exception
                // from doCmd leaves this method.
                WebHeadType r = btcon.doCmd(send, 1);
                ret = r.data;
                break; //it's good! so we don't need to attempt a resend or anything
            }
            catch (DeviceCmdFailedEx e)
            {
                SupportLog.log("Got "+e.getMessage()+", requesting resend.");
            }
            catch (KeyCommandError e)
            {
                SupportLog.log("Got "+e.getMessage()+", requesting resend.");
            }

            //Attempt to recover from silent or failed packet send.
            //   We do this by asking for a resend of this packet so that it gives us
            //   the expected response data
            WebHeadType rs = new WebHeadType(WFKCommandCodes.cWFKSmartPacket);
            rs.Param1 = ScriptPacketType.SPT_SmartResendResponse; //Resend Mode
            // The resend request reuses the number of the packet that just failed, not a new one.
            rs.Param2 = send.Param2;
            // Errors from this resend request are not caught, so they end the whole call.
            WebHeadType resendResponse = btcon.doCmd(rs, 3);
            if(resendResponse.Param1 == 0xFF3A) //ReplyIsBuffered
                continue; //send the packet again with a new sequence number
            else if (resendResponse.Param1 == 0xFF3B) //NoResponseByExec
            {
                SupportLog.log("Key processed packet #"+rs.Param2+" but could not resend the response.");
                // With recover false the packet is not sent again, because continuing would
                // deliver the same payload a second time.
                if (!recover)
                    throw new ScriptPacketEx("Resend not allowed for this packet type.  Giving up.");

                continue;
            }

            //the resent reply is our command reply
            ret = resendResponse.data;
        }

        // Error reply codes throw inside checkResponse, so only non-error codes reach the
        // comparison with expectReplyCode.
        int responseCode = checkResponse(ret);
        if(responseCode != expectReplyCode) {
            throw new ScriptPacketEx("Unexpected response type 0x"+Integer.toHexString(responseCode)+" (expected 0x"+Integer.toHexString(expectReplyCode)+")");
        }

        //strip off the two-byte response code
        int len = ret.length - 2;
        byte[] stuff = new byte[len];
        System.arraycopy(ret, 2, stuff, 0, len);
        return stuff;
    }

    private int checkResponse(byte[] packet)
    {
        // Reads the reply code from bytes 0 and 1, little-endian.
        int responseCode = Util.uint16_from_LE(packet);
        switch(responseCode)
        {
            case ScriptPacketType.SPT_BadPacket:
                throw new ScriptPacketEx("BAD_PACKET");

            case ScriptPacketType.SPT_UndefinedResponse:
                throw new ScriptPacketEx("undefined response");

            case ScriptPacketType.SPT_ErrorMsg:
                int dLen = packet.length - 2; //subtract out response code bytes
                // The text starts after the code and drops a trailing zero byte; for example, code
                // plus "abcd" plus 0 is 7 bytes, dLen is 5, and 4 bytes are decoded.
                String error = Util.stringFromUTF8(packet, 2, packet[packet.length - 1] == 0 ? dLen - 1 : dLen); //strip string terminator
                throw new ScriptPacketEx(error);

            case ScriptPacketType.SPT_ErrorCode:
                // Here four more bytes after the code are skipped, so the text starts at offset 6.
                int dLenO = packet.length - 4 - 2; //subtract out response code bytes and file/line
                String errorO = Util.stringFromUTF8(packet, 6, packet[packet.length - 1] == 0 ? dLenO - 1 : dLenO); //strip string terminator
                throw new ScriptPacketEx(errorO, errorO);
        }

        return responseCode;
    }

    private byte[] makePacket(int code, int numPayloadBytes)
    {
        // Size is payload plus two code bytes; for example, a 6-byte payload gives an 8-byte
        // packet. The unused bytes stay zero, which some callers use as a terminator.
        byte[] packet = new byte[numPayloadBytes + 4 - 2];
        Util.uint16_to_LE(code, packet, 0); //set code
        return packet;
    }

    public void echo(byte[] stuff)
    {
        byte[] tosend = makePacket(ScriptPacketType.SPT_Echo, stuff.length);
        System.arraycopy(stuff, 0, tosend, 2, stuff.length);

        // recover is false, so the echo is never sent twice; ret has the code stripped and lines
        // up byte for byte with stuff.
        byte[] ret = doScriptPacket(tosend, false);
        for (int i = 0; i < stuff.length; i++)
        {
            if (ret[i] != stuff[i])
                throw new RuntimeException("Echo mismatch at offset " + i);
        }
    }

    public void echo2(byte[] stuff)
    {
        WebHeadType send = new WebHeadType(WFKCommandCodes.cWFKEchoTest);
        send.data = stuff;
        // Uses a raw echo command instead of a script packet; the reply is the one checked by the
        // cWFKEchoTest case.
        WebHeadType r = btcon.doCmd(send, 1);

        for (int i = 0; i < stuff.length; i++)
        {
            if (r.data[i] != stuff[i])
                throw new RuntimeException("Echo mismatch at offset " + i);
        }
    }

    public void streamTest(int sendMode, int returnMode)
    {
        WebHeadType send = new WebHeadType(WFKCommandCodes.cWFKStreamTest);
        // Takes a sequence number from the same counter that script packets use.
        send.Param2 = smart_seqNum & 0xFFFF; smart_seqNum++;

        if(sendMode > 0) {
            send.data = new byte[sendMode];
            // The payload counts upward and wraps per byte, so entry 256 is 0 again; the key is
            // checked against the same pattern in checkResponse.
            for(int i = 0; i < sendMode; i++)
                send.data[i] = (byte)i;
        }

        if(returnMode > 0)
            send.Pointer2 = returnMode; //number of bytes the key should return

        WebHeadType r = btcon.doCmd(send, 1);

        //check the payload
        if(returnMode > 0)
        {
            for (int i = 0; i < returnMode; i++)
            {
                if (r.data[i] != (byte)(i & 0xFF))
                    throw new DeviceCmdFailedEx("received payload had wrong bytes");
            }
        }
    }

    public KeyBasicInfo getKeyBasicInfo()
    {
        byte[] packet = makePacket(ScriptPacketType.SPT_GetBasicInfo, 0);
        byte[] ret = doScriptPacket(packet);

        KeyBasicInfo bi = new KeyBasicInfo();
        // Reply layout: the key ID starts at 0, battery millivolts are at 8..9, the struct version
        // is at 10 and flags are at 11. A key ID that fails its CRC aborts the call.
        bi.keyId = new DormerexLongId(ret, 0);
        if(!bi.keyId.IsCrcOK()) throw new DeviceCmdFailedEx("Corrupt key ID!");

        bi.battMilliVolts = Util.uint16_from_LE(ret, 8);

        int structVer = ret[10] & 0xFF;
        if(structVer < 1) throw new DeviceCmdFailedEx("Invalid structVer");

        int flags = ret[11] & 0xFF;
        // Bit 0 marks a low battery and bit 1 marks docking; for example, flags 3 set both.
        bi.isBattLow = (flags & 1) != 0;
        bi.isDocked = (flags & 2) != 0;

        return bi;
    }

    public ScriptVerInfo getScriptVersion()
    {
        byte[] packet = makePacket(ScriptPacketType.SPT_GetScriptVersion, 0);
        byte[] ret = doScriptPacket(packet);

        ScriptVerInfo info = new ScriptVerInfo();
        // Reply layout: file number at 0..1, CRC bytes 2..3 kept raw, 32-bit version at 4..7, and
        // byte 8 nonzero when a script password exists.
        info.bytecodeFileNum = (short)Util.uint16_from_LE(ret, 0);
        info.bytecodeCRC = new byte[2];
        info.bytecodeCRC[0] = ret[2];
        info.bytecodeCRC[1] = ret[3];
        info.scriptVer = Util.uint32_from_LE(ret, 4);
        info.haveSCRIPT_PASS = ret[8] != 0;

        return info;
    }

    public int checkScriptPass(int scriptPass)
    {
        byte[] packet = makePacket(ScriptPacketType.SPT_CheckScriptPass, 4);
        // The password goes little-endian into bytes 2..5, right after the opcode.
        Util.uint32_to_LE(scriptPass, packet, 2);
        byte[] ret = doScriptPacket(packet);
        // The byte is sign-extended, so a reply byte of 0xFF returns -1.
        int pc = ret[0];
        return pc;
    }

    public void getScriptError()
    {
        byte[] packet = makePacket(ScriptPacketType.SPT_GetScriptError, 0);
        doScriptPacket(packet);
    }

    public void ensureScriptReady()
    {
        //This not only ensures that the key has Script Ready status, but also throws an exception in the case of a previous script error
        byte[] packet = makePacket(ScriptPacketType.SPT_ensureScriptReady, 0);
        doScriptPacket(packet);
    }

    //-------------
    public void bytecodeFileCreate(int whichFile, boolean commit, int newFileLength)
    {
        // Payload layout: file index at 2, commit flag at 3, and the 32-bit length at 4..7.
        byte[] packet = makePacket(ScriptPacketType.SPT_BytecodeFileCreate, 6);
        packet[2] = (byte)whichFile;
        packet[3] = commit ? (byte)1 : 0;
        Util.uint32_to_LE(newFileLength, packet, 4);
        doScriptPacket(packet);
    }

    public int bytecodeFileAppend(byte[] data, int startOffset)
    {
        // An offset equal to data.length is rejected, so the caller must stop once the returned
        // offset reaches the end.
        if(startOffset < 0 || startOffset >= data.length) throw new IllegalArgumentException("bad offset");
        int chunkSize = data.length - startOffset;
        // Chunks hold at most 2048 bytes; for 5000 bytes the returned offsets run 2048, 4096, then
        // 5000.
        if(chunkSize > 2048) chunkSize = 2048;
        byte[] packet = makePacket(ScriptPacketType.SPT_BytecodeFileAppend, chunkSize);
        System.arraycopy(data, startOffset, packet, 2, chunkSize);
        doScriptPacket(packet, false);
        return startOffset + chunkSize;
    }

    public void bytecodeFileCommit()
    {
        byte[] packet = makePacket(ScriptPacketType.SPT_BytecodeFileCommit, 0);
        doScriptPacket(packet, false);
    }

    public void bytecodeFileExec(int whichFile, int funcOffset)
    {
        // The file index goes at byte 2 and the 32-bit function offset at 3..6.
        byte[] packet = makePacket(ScriptPacketType.SPT_BytecodeFileExec, 5);
        packet[2] = (byte)whichFile;
        Util.uint32_to_LE(funcOffset, packet, 3);
        doScriptPacket(packet);
    }

    //----------
    //http
    public byte[] httpReady()
    {
        byte[] packet = makePacket(ScriptPacketType.SPT_HttpReady, 0);
        return doScriptPacket(packet);
    }

    public byte[] httpGetRequestBody(int requestNo)
    {
        byte[] packet = makePacket(ScriptPacketType.SPT_HttpGetRequestBody, 4);
        Util.uint32_to_LE(requestNo, packet, 2);
        return doScriptPacket(packet);
    }

    public void httpGotResponse(String header)
    {
        // Only a capitalised Date header is caught; other mixed-case names pass this check.
        if (header.contains("\nDate:")) throw new IllegalArgumentException("header names must be lower case");
        byte[] h = Util.stringToUTF8(header);
        // The extra byte stays zero and ends the UTF-8 header text.
        byte[] packet = makePacket(ScriptPacketType.SPT_HttpGotResponse, 1 + h.length);
        System.arraycopy(h, 0, packet, 2, h.length);
        doScriptPacket(packet, false);
    }

    public byte[] httpGotResponseBody(byte[] replyBody, int requestNo)
    {
        // The request number goes at 2..5 and the body starts at 6; no terminator is added.
        byte[] packet = makePacket(ScriptPacketType.SPT_HttpGotResponseBody, 4 + replyBody.length);
        Util.uint32_to_LE(requestNo, packet, 2);
        System.arraycopy(replyBody, 0, packet, 6, replyBody.length);
        return doScriptPacket(packet, false);
    }

    public void httpFail(String error)
    {
        byte[] h = Util.stringToUTF8(error);
        // As in httpGotResponse, the extra zero byte ends the string.
        byte[] packet = makePacket(ScriptPacketType.SPT_HttpFail, 1 + h.length);
        System.arraycopy(h, 0, packet, 2, h.length);
        doScriptPacket(packet);
    }

    //----
    public byte[] vbunGetHeaderCRC()
    {
        byte[] packet = makePacket(ScriptPacketType.SPT_VBunGetHeaderCRC, 0);
        byte[] crc = doScriptPacket(packet);
        // An empty reply body becomes null, so callers must check for null rather than for length
        // zero.
        if(crc.length == 0) return null; //empty reply: no header CRC
        return crc;
    }

    public void vbunWriteBegin()
    {
        byte[] packet = makePacket(ScriptPacketType.SPT_VBunWriteBegin, 0);
        doScriptPacket(packet);
    }

    public int vbunWriteMore(byte[] data, int startOffset)
    {
        // Chunking works as in bytecodeFileAppend, capped at 2048 bytes, but without its offset
        // check.
        int chunkSize = data.length - startOffset;
        if(chunkSize > 2048) chunkSize = 2048;
        byte[] packet = makePacket(ScriptPacketType.SPT_VBunWriteAppend, chunkSize);
        System.arraycopy(data, startOffset, packet, 2, chunkSize);
        doScriptPacket(packet, false);
        return startOffset + chunkSize;
    }

    public void vbunWriteCommit()
    {
        byte[] packet = makePacket(ScriptPacketType.SPT_VBunWriteCommit, 0);
        // recover false stops the commit from being sent a second time.
        doScriptPacket(packet, false);
    }

    //---------------

    //sends an opcode with an optional payload; the reply must carry the same opcode
    public byte[] sendCustom(int opcode)
    {
        return sendCustom(opcode, null);
    }

    public byte[] sendCustom(int opcode, byte[] payload)
    {
        int payloadL = payload != null ? payload.length : 0;
        // Builds the same layout as makePacket; a null or empty payload sends only the opcode.
        byte[] packet = new byte[payloadL + 2];
        Util.uint16_to_LE(opcode, packet, 0);
        if(payloadL > 0)
            System.arraycopy(payload, 0, packet, 2, payloadL);

        // The key must reply with the same code as the opcode, and the packet may be re-sent
        // during recovery.
        return doScriptPacket(packet, true, opcode);
    }

    public int custom_getAccountNumber()
    {
        byte[] packet = sendCustom(7);
        // The account number is the first two reply bytes, little-endian.
        return Util.uint16_from_LE(packet);
    }

    public void custom_setTimeZoneInfo(String json)
    {
        try
        {
            JSONObject o = new JSONObject(json);
            // Any zone value from the caller is replaced with 0; invalid JSON ends up as a
            // RuntimeException.
            o.put("zone", 0); //always send a zone offset of 0
            json = o.toString();
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
        // The JSON is sent as UTF-8 with no terminating zero.
        sendCustom(34, Util.stringToUTF8(json));
    }

    //--------------

    public SyncServerData getSyncServerData()
    {
        WebHeadType send = new WebHeadType(WFKCommandCodes.cWFKSyncServer);
        // Uses the connection's doCmd without a count argument, unlike the other raw commands.
        WebHeadType r = btcon.doCmd(send);
        return new SyncServerData(r.data);
    }


    //------
    // old firmware commands (for doing the firmware update)
    // outOffset must be 0 except when resuming after a disconnection
	// returns the next offset to use
    public int sendFirmwarePacket(byte[] file, int outOffset)
    {
        if(outOffset < 0 || outOffset > file.length) throw new IllegalArgumentException("bad offset");
        // The first 256 bytes of the file are never sent; offset 0 means start at 256.
        if(outOffset == 0) outOffset = 256;

        //send firmware
        WebHeadType send = new WebHeadType(80);
        // Pointers count from byte 256; for a 10000-byte file, Pointer2 is 9744 and successive
        // calls return 4352, 8448, then 10000.
        send.Pointer1 = outOffset - 256;
        send.Pointer2 = file.length - 256;
        send.Param1 = 0;

        int amt = file.length - outOffset;
        // Each chunk holds at most 4096 bytes; the last call sends the remainder, for example 1552
        // bytes.
        if(amt > 4096) amt = 4096;
        send.data = new byte[amt];
        System.arraycopy(file, outOffset, send.data, 0, amt);

        btcon.doCmd(send, 5);

        outOffset += amt;
    	return outOffset;
    }


		//Scripted auth request

        public byte[] authGetChallenge()
        {
            byte[] packet = makePacket(ScriptPacketType.SPT_AuthGetChallenge, 0);
            return doScriptPacket(packet);
        }

        public void authRequest(String nameTag, byte[] challenge, byte[] commPswdShadow)
        {
            byte[] nameTagData;
            try {
                nameTagData = nameTag.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            if(nameTagData.length > 79) throw new RuntimeException("CommId too long!");

            // The MAC comes from Util.hmac_sha256 over the stored password shadow and the key's
            // challenge, so the raw password is not sent.
            byte[] h = Util.hmac_sha256(commPswdShadow, challenge);

            //fixed-size name field of 79 bytes plus terminator
            byte[] packet = makePacket(ScriptPacketType.SPT_AuthCommPassword, h.length + 79 + 1);
            System.arraycopy(h, 0, packet, 2, h.length);
            System.arraycopy(nameTagData, 0, packet, 2 + h.length, nameTagData.length);
            doScriptPacket(packet);
        }
}
