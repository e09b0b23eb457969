/*
 * Runs the legacy-key workflow over the IR encoder with a server in the loop. It reads the key's
 * status into an 89-byte KST record and reports it, then makes sure the server knows the key,
 * issuing it when needed. It downloads events and uploads them for a synchronization KCG, may
 * offer a firmware upgrade, then fetches the key configuration, checks a PIN, writes the
 * configuration and uploads the final events. Fields carry state between steps: keyStatus is
 * replaced on every re-read, programmerCode and newPIN carry prompt answers into later server
 * calls, and keyWasDisabled decides whether configuration repeats. KVT, KCG and firmware payloads
 * are XOR-scrambled with a stream seeded from the key's 8-byte ID.
 */
package com.dormerex.cyberlink.logic;

import android.content.Context;

import com.dormerex.cyberlib.common.IProgress;
import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.R;
import com.dormerex.cyberlink.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalFieldValueException;

/**
 * Implements IKeyProgram for memory-addressed keys; activation, deactivation, statistics and echo
 * testing throw instead. processKey or backgroundProcessKey must run first, because they set the
 * web service fields that every later server call uses.
 */
public class ProgramLegacyKey implements IKeyProgram {

    /**
     * Carries every read and write to the key, plus docking checks and the programmer's own device
     * ID.
     */
    private IREncoder10 irEncoder;
    private KeyValuePrefs appSettings;
    /**
     * Replaced after a firmware upgrade by the ID read back from the key, so later CRC, XOR seed
     * and firmware checks use the new value.
     */
    private DormerexLongId keyId;
    private String keySerial;
    /**
     * Last KST read from the key; its eightyNine bytes are what the server calls receive as the
     * key status.
     */
    private KSTFile keyStatus;
    /**
     * Lines gathered during a run and shown as bullets by showKeyReady; cleared at the start of
     * each run.
     */
    private ArrayList<String> summaryLines;
    /**
     * Written as a 4-byte big-endian filename into each KST and KVT.
     */
    public static int USB_STATION_REQUEST_FILE_ID = 0xFB;
    private CellnodeWebService webservice;
    private ServerProperties serverProps;
    private String cellnodeId;
    /**
     * Set from the configuration's deleted flag; while true, configureKey keeps looping and
     * showKeyReady reports the key as disabled.
     */
    private boolean keyWasDisabled;
    private Gen2WebService gen2WebService;
    /**
     * PIN the user created when the server asked for one; verifyPIN offers it as the first attempt
     * without prompting.
     */
    private String newPIN;
    /**
     * Job or login number sent with synchronization and configuration requests; configureKey
     * resets it to -1 and the prompts replace it.
     */
    private int programmerCode;
    private WorkerContext workerCtx;

    public ProgramLegacyKey(IREncoder10 irEnc, DormerexLongId keyId, WorkerContext workerCtx,
                            KeyValuePrefs appSettings) {
        // The constructor touches the key only to build the IR32 command helper; all other reads
        // happen in the processing methods.
        this.irEncoder = irEnc;
        this.workerCtx = workerCtx;
        this.appSettings = appSettings;
        this.keyId = keyId;
        // The short serial identifies the key in server calls and in the footer.
        this.keySerial = keyId.ToShortId('K');
        summaryLines = new ArrayList<>();
        cellnodeId = appSettings.getCommunicatorSerial();
        // Only IR32 keys get a command helper, so a null ir32kCommands later selects the
        // memory-address path in readKSTFile, clearKeyEvents and applyConfigKCG.
        if (keyId.isIR32Key()) {
            ir32kCommands = irEncoder.makeIR32KeyCommands(keyId);
        }
    }

    /**
     * Declared after the constructor but assigned inside it; stays null for keys that are not
     * IR32.
     */
    private IR32KeyCommands ir32kCommands;

    @Override
    public void processKey(Context ctx) {
        // Clearing here keeps summary lines from an earlier run out of this run's report.
        summaryLines.clear();
        // Both services are connected before anything reads the key, because readKSTFile's callers
        // immediately need loadServerProperties and a status report.
        BothWebServices ws = ProgramScriptableKey.connectToWebServices(workerCtx, appSettings);
        gen2WebService = ws.g2ws;
        webservice = ws.cnws;

        try {
            WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.reading_key_status));
            // Shows serial, firmware and battery before the slower steps, which costs one extra
            // KST read inside getKeyBasicInfo.
            setKeyInfoFooter(keySerial);
            keyStatus = readKSTFile();
            loadServerProperties();

            WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.checking_communicator));
            // Communicator info is fetched only to log its time zone for support.
            CommunicatorInfo commInfo = gen2WebService.getCommunicatorInfo();
            SupportLog.log("Time Zone " + gen2WebService.getTimeZoneJSON(commInfo.timezone));

            webservice.sendStatusReport(keyStatus.eightyNine);

            // Caps the loop at ten passes; each KEY_DOESNT_EXIST answer issues the key and asks
            // again, so an issue that never takes effect ends with an exception instead of looping
            // forever.
            int N = 0;
            while (true) {
                if (++N > 10) throw new RuntimeException("Too many iterations");
                workerCtx.CheckCancel();
                try {
                    webservice.checkCanTouchKey(keyStatus.eightyNine);
                    break;
                } catch (WebServiceEx ex) {
                    // Only an unknown key is recovered here; every other server error propagates
                    // out of processKey, because only KeyCommandError is caught below.
                    if (ex.code == ErrorCode.KEY_DOESNT_EXIST) {
                        issueKey();
                    } else {
                        throw ex;
                    }
                }
            }
            configureKey();

        } catch (KeyCommandError e) {
            // Key command failures end the run with a fatal message that distinguishes a removed
            // key from other communication faults.
            if (e.isKeyGone()) {
                WorkerThread.instance.getCoordinator().wrkOnFatalError(I18N._T(R.string.key_was_removed));
            } else {
                WorkerThread.instance.getCoordinator().wrkOnFatalError(I18N._T(R.string.problem_communicating_with_key_try_again));
            }
        }
    }

    @Override
    public void backgroundProcessKey() {
        // Same sequence as processKey but without progress messages, cancel checks in the retry
        // loop, or the footer, and it lets KeyCommandError propagate to the caller.
        summaryLines.clear();
        BothWebServices ws = ProgramScriptableKey.connectToWebServices(appSettings);
        gen2WebService = ws.g2ws;
        webservice = ws.cnws;
        keyStatus = readKSTFile();
        loadServerProperties();

        CommunicatorInfo commInfo = gen2WebService.getCommunicatorInfo();
        SupportLog.log("Time Zone " + gen2WebService.getTimeZoneJSON(commInfo.timezone));

        webservice.sendStatusReport(keyStatus.eightyNine);

        int N = 0;
        while (true) {
            if (++N > 10) throw new RuntimeException("Too many iterations");
            try {
                webservice.checkCanTouchKey(keyStatus.eightyNine);
                break;
            } catch (WebServiceEx ex) {
                if (ex.code == ErrorCode.KEY_DOESNT_EXIST) {
                    issueKey();
                } else {
                    throw ex;
                }
            }
        }
        configureKey();
    }

    private void configureKey() {
        // Cleared so the first synchronization attempt is sent without a job number;
        // synchronizeKey prompts for one if the server requires it.
        programmerCode = -1;
        // Snapshot taken before synchronization clears the events, so the summary reports how many
        // events the key held on arrival.
        int eventCount = keyStatus.realEventCount(); // before synch

        WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.reading_key_events),
                I18N._T(R.string.events, keyStatus.realEventCount()));
        // The first pass reads events and the lock list (not optional) for the synchronization
        // request.
        EventBundle eventBundle = downloadKey();

        // May need to repeat more than once, for example, multiple jobs and synchrons
        boolean needSchEvents = true;
        boolean loopAgain = true;
        // Pass one synchronizes with the downloaded bundle; later passes configure the key. After
        // a configuration that marks the key deleted, the loop runs again, waits and re-reads the
        // KST, so a disabled key keeps being re-checked until cancel.
        while (loopAgain) {
            workerCtx.CheckCancel();
            if (needSchEvents) {
                needSchEvents = false;
            } else {
                // Later passes wait 125 ms and re-read the status, because the previous pass
                // changed events, clock and settings on the key.
                workerCtx.CheckCancel(125);
                keyStatus = readKSTFile();
            }

            if (eventBundle != null) //skip if loop 2
            {
                synchronizeKey(eventBundle);
                checkKeyFirmware();
            } else {
                KeyConfig kcf;
                try {
                    kcf = getKeyConfig(programmerCode);
                } catch (CancelException ex) {
                    if (!keyWasDisabled)
                        throw ex;
                    else
                        break; //shut down
                }

                // The PIN is checked against the hash in the configuration before any
                // configuration byte is written.
                if (kcf.pinRequired()) {
                    verifyPIN(kcf.getPINBytes());
                }

                WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.writing_key_configuration));
                WorkerThread.instance.getCoordinator().wrkProgressIncrement(0, 1);

                applyConfigKCG(kcf.KCGBytes);
                WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.finishing));

                // Events are read again after the configuration is written and uploaded without a
                // lock list file.
                EventBundle finalBundle = downloadKey(false); //takes awhile
                webservice.saveKeyEvents(keySerial, finalBundle.eventKVT, null);
                summaryLines.add(I18N._T(R.string.uploaded_cyberkey_events, eventCount));
                keyWasDisabled = kcf.getDeletedFlag();
                loopAgain = keyWasDisabled;
                if (loopAgain) {
                    showKeyReady();
                    workerCtx.CheckCancel(1000);
                } else {
                    KeyBasicInfo info = getKeyBasicInfo(keyId);
                    // Reports voltage with one decimal, e.g. 2812 mV becomes "2.8v".
                    summaryLines.add(I18N._T(R.string.firmware_battery, keyId.firmwareMajor, keyId.firmwareMinor,
                            String.format("%2.1fv", (info.battMilliVolts / 1000.f))));
                }
            } //else

            // Clearing the bundle makes every later pass take the configuration branch.
            eventBundle = null;
        } //while

        showKeyReady();
    }


    /* Disable the key, then verify the PIN against the PIN hash from the key configuration.
    The user gets three attempts.
     */
    private void verifyPIN(byte[] expectedPINHash) {

        // The high-security bit is cleared only for the duration of the quick disable and set
        // again afterwards, so the key stays disabled while the user types.
        boolean wasDisabled = clearHighSecurityBit();
        quickDisableKey();
        if (wasDisabled) restoreHighSecurityBit();

        String pinTry = null;
        // Three attempts; each later prompt is pre-filled with the previous wrong entry.
        for (int i = 0; i < 3; ++i) {

            // If you took it straight from the config server the first round the first time through.
            if (i != 0 || newPIN == null) {
                pinTry = promptForPIN(I18N._T(R.string.please_enter_your_pin), pinTry);
            } else {
                pinTry = newPIN;
            }
            // The typed digits are hashed as ASCII with SHA-1 and compared byte for byte with the
            // configuration's hash.
            byte[] sha = Util.sha1(pinTry.getBytes(StandardCharsets.US_ASCII));
            if (Arrays.equals(sha, expectedPINHash)) {
                return;
            }
        }

        throw new ShowErrorEx(I18N._T(R.string.wrong_pin));
    }

    private void quickDisableKey() {
        // Reads the current settings byte so only the 0x20 bit is added and the other bits
        // survive.
        byte[] val = irEncoder.legacyKeyRead(1, LegacyAddress.BITVAR1_ADDR, 1);
        byte settings = val[0];
        val = new byte[1];
        // Zeroes the single byte at 976 (0x3D0, the scene counter written by applyConfigKCG)
        // before setting the disable bit.
        irEncoder.legacyKeyWrite(4, 976, val);
        val[0] = (byte) (settings | 32);
        irEncoder.legacyKeyWrite(4, LegacyAddress.BITVAR1_ADDR, val);
    }

    /*
     * Sets the high security bit (0x40) in the settings byte at address 38.
     */
    private void restoreHighSecurityBit() {
        byte[] wbz = irEncoder.legacyKeyRead(1, LegacyAddress.BITVAR1_ADDR, 1);
        wbz[0] |= 64;
        irEncoder.legacyKeyWrite(4, LegacyAddress.BITVAR1_ADDR, wbz);
    }

    /*
     * Returns whether we made a correction to the high security bit
     */
    private boolean clearHighSecurityBit() {
        byte[] wbz;
        // Bit 0x40 of the settings byte is tested; the clear command is sent only when it is set,
        // and the result tells the caller whether to restore it.
        boolean wasSet = (irEncoder.legacyKeyRead(1, LegacyAddress.BITVAR1_ADDR, 1)[0] & 64) != 0;
        if (wasSet) {
            wbz = new byte[8];
            // Clearing uses a dedicated command with an 8-byte zero payload rather than a plain
            // write to the settings byte.
            irEncoder.legacyKeyWrite(0, LegacyKeyCmd.cClearHSecBit, wbz);
        }
        return wasSet;
    }

    private void forceCheckKeySch() {
        SupportLog.log("forceCheckKeySch");
        byte[] wbz = new byte[8];
        // Sends the check command and then a 1-byte write at 24031, and waits 500 ms before
        // further key traffic.
        irEncoder.legacyKeyWrite(0, LegacyKeyCmd.cCheckKeySch, wbz);
        wbz = new byte[1];
        irEncoder.legacyKeyWrite(5, 24031, wbz);
        workerCtx.CheckCancel(500);
    }

    private EventBundle downloadKey() {
        return downloadKey(false);
    }

    private EventBundle downloadKey(boolean optional) {
        EventBundle bundle = new EventBundle();

        // Re-reads the status so the event count, event address and key time match the moment of
        // download.
        final KSTFile refreshedKst = readKSTFile();
        bundle.eventDownloadTime = new DateTime(DateTimeZone.UTC);
        bundle.eventKeyTime = refreshedKst.keyTime;
        // The stopwatch starts at download, so correctClockDrift can add the seconds spent with
        // the server to the key time read here.
        bundle.timeSinceDownload = new Stopwatch();
        bundle.timeSinceDownload.restart();

        final byte[] rawEvents =
                keyId.isIR32Key() ? readKeyEventsIRK32(refreshedKst.rawEventCount) : readKeyEvents(refreshedKst);

        bundle.rawEventCount = refreshedKst.rawEventCount;
        // Type 1 marks the events file; the lock list uses type 4.
        bundle.eventKVT = makeKVT((byte) 1, refreshedKst, rawEvents, USB_STATION_REQUEST_FILE_ID);
        logEvents(rawEvents);

        // The lock list is read only for configure keys that are not enhanced IR32 keys, and never
        // when the caller marks the download optional.
        final boolean snipLocklist = refreshedKst.isConfigureKey && !refreshedKst.isEnhancedIR32Key;

        if (!optional && snipLocklist) {
            WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.inspecting_key_lock_list));
            final byte[] locklist = readLocklist(refreshedKst.locklistCount);
            bundle.locklistKVT = makeKVT((byte) 4, refreshedKst, locklist,
                    USB_STATION_REQUEST_FILE_ID);
        }

        return bundle;
    }

    private void logEvents(byte[] evt) {
        // Each event is a 7-byte record; any other length makes the count meaningless, so it is
        // rejected before formatting.
        if (evt.length % 7 != 0) throw new RuntimeException("bad length");

        int NumEvents = evt.length / 7;
        StringBuilder sb = new StringBuilder(4096);
        sb.append(NumEvents + " key events:\r\n");
        int j = 0;
        for (int i = 0; i < evt.length; i += 7, j++) {
            // The low 6 bits of the first byte give the event kind; kinds 0 and 32 hold a date and
            // all others a time of day.
            final int what = evt[i] & 0x3F;

            // Logs the first 100 records and the last 25. With 300 events, records 0–99 and
            // 275–299 print and the notice appears at record 100; with 110 events record 100 still
            // prints, since 100 + 25 >= 110, so every record prints and no notice appears.
            if (j < 100 || j + 25 >= NumEvents) { //too verbose to see all
                sb.append("    ");
                sb.append(String.format("%03d", evt[i]));
                sb.append(' ');
                if (what == 0 || what == 32) {
                    // Year counts from 1996 in the low 7 bits of byte 4; month is the low nibble
                    // of byte 2, day the low 5 bits of byte 1.
                    int yr = 1996 + (evt[i + 4] & 0x7F);
                    int mo = evt[i + 2] & 0x0F;
                    int day = evt[i + 1] & 0x1F;
                    sb.append(String.format(Locale.US, "%04d", yr));
                    sb.append('-');
                    sb.append(String.format(Locale.US, "%02d", mo));
                    sb.append('-');
                    sb.append(String.format(Locale.US, "%02d", day));
                } else {
                    sb.append(Util.bytes2hex(evt, false, i + 1, 4));
                    // The big-endian 16-bit value at offset 5 counts 2-second units since
                    // midnight; 1850 gives 3700 s, printed as 01:01:40.
                    int ev = Util.uint16_from_BE(evt, i + 5) * 2;
                    int hr = ev / 3600;
                    ev -= hr * 3600;
                    int min = ev / 60;
                    int sec = ev - min * 60;
                    sb.append(' ');
                    sb.append(String.format(Locale.US, "%02d", hr));
                    sb.append(':');
                    sb.append(String.format(Locale.US, "%02d", min));
                    sb.append(':');
                    sb.append(String.format(Locale.US, "%02d", sec));
                }
                sb.append("\r\n");
            } else if (j == 100) {
                sb.append("\r\nToo many to print...\r\n\r\n");
            }
        }
        SupportLog.log(sb.toString());
    }

    /**
     * Read all events from an IR32Key.
     *
     * @return verbatim binary event data
     */
    private byte[] readKeyEventsIRK32(int rawEventCount) {
        final byte[] data = ir32kCommands.readEvents7();
        final int num_sevens = data.length / 7;
        // Integer division drops any trailing partial record, so only the number of whole records
        // is compared with the status count.
        if (num_sevens != rawEventCount)
            throw new DeviceCmdFailedEx("IR32Key event count mismatch: " + num_sevens + " != " + rawEventCount);

        return data;
    }

    private byte[] readKeyEvents(KSTFile keyStatus) {

        int eventAddr = keyStatus.eventAddr;
        int eventCount = keyStatus.realEventCount();
        // Bit 1 of bitVar4 selects the enhanced layout, whose event storage continues past 32768
        // after the 30972 boundary.
        boolean isEnhanced = (keyStatus.bitVar4 & 2) != 0;
        ByteArrayOutputStream os = new ByteArrayOutputStream(eventCount * 7);

        // Starts from where the true event pointer is pointing to, and reads down the chain, (link-list)
        // not strictly ascending or descending.
        // So we have to break up the read command to not exceed the end of the events (30972) destination.
        // starting addr can also point into lock list or special memory locations
        int addr = LegacyAddress.LOCKLIST_START_ADDR + keyStatus.locklistCount * 7; //evt table base
        // Counts how many whole records sit between the table base and the current pointer; fewer
        // records than the event count means the chain wraps around the 30972 end.
        int index = (eventAddr - addr) / 7; //0-based so +1 only if that's where we're pointing
        if (isEnhanced) {
            if (eventAddr > 32768)
                index = (eventAddr - 32768) / 7 + (30972 - addr) / 7;
            if (index >= eventCount)
                addr = eventAddr - eventCount * 7;
            else
                addr = 30972 - (eventCount - index) * 7;
            if (eventAddr >= 32768 && addr < 32768)
                addr -= 1796; //sch location fixup
        } else {
            if (index >= eventCount)
                addr = eventAddr - eventCount * 7;
            else
                addr = 30972 - (eventCount - index) * 7;
        }

        // read up to 8 events (56 bytes) per command; a shortened read keeps the smaller size
        int nEvt2Read = 8;
        int evtRem = eventCount;
        // Example, not enhanced: base B, pointer B+70 (index 10), 15 events. The start is
        // 30972−35; the first 8-event read is clipped to 35 bytes (5 events), addr reaches 30972
        // and jumps back to B, then two more 5-event reads finish the 15.
        while (evtRem > 0) {
            if (nEvt2Read > evtRem)
                nEvt2Read = evtRem;
            int bytes2Read = nEvt2Read * 7;

            //reads can't cross the 30972 barrier
            if (isEnhanced) {
                if (addr < 30972 && addr + bytes2Read > 30972) {
                    bytes2Read = 30972 - addr; //the portion we can read this iteration
                    nEvt2Read = bytes2Read / 7;
                }
                if (addr >= 30972 && addr < 32768) {
                    // On enhanced keys the range 30972–32767 holds no events, so reading skips
                    // straight to 32768.
                    addr = 32768; //spl location fixup
                }
            } else if (addr >= 30972) {
                // Non-enhanced keys wrap from 30972 back to the start of the event table just past
                // the lock list.
                addr = LegacyAddress.LOCKLIST_START_ADDR + keyStatus.locklistCount * 7;
            }
            if (addr < 30972 && addr + bytes2Read > 30972) {
                bytes2Read = 30972 - addr; //the portion we can read this iteration
                nEvt2Read = bytes2Read / 7;
            }

            byte[] data;
            data = irEncoder.legacyKeyRead(1, addr, bytes2Read);
            os.write(data, 0, data.length);

            evtRem -= nEvt2Read;
            addr += bytes2Read;

            workerCtx.getWUI().wrkProgressIncrement(eventCount - evtRem, eventCount);
        }

        byte[] evt = os.toByteArray();
        // Checks that the chained reads returned exactly eventCount records before the data is
        // used.
        if (evt.length != (eventCount * 7)) throw new RuntimeException("Event count problem");
        return evt;
    }


    private byte[] readLocklist(int locklistCount) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // cannot go past locklist into event table, so no boundary check
        int addr = LegacyAddress.LOCKLIST_START_ADDR;

        // the first part of the locklist is one byte per entry
        int nEntries = 32;
        int totEntries = locklistCount;
        int totBytes = totEntries * 7;

        // Pass one reads one byte per entry, 32 entries per command.
        while (locklistCount > 0) {
            int nEnt2Read = (nEntries > locklistCount) ? locklistCount : nEntries;
            // Example: 40 entries produce reads of 32 and 8 bytes here.
            int bytes2Read = nEnt2Read & 0xFF;

            byte[] data;
            data = irEncoder.legacyKeyRead(1, addr, bytes2Read);
            os.write(data, 0, data.length);

            locklistCount -= nEnt2Read;
            addr += bytes2Read;

            WorkerThread.instance.getCoordinator().wrkProgressIncrement(os.size(), totBytes);
        }

        // The second part of the locklist is 6 bytes per entry, read up to 5 entries per command
        nEntries = 5;
        int nEntries12 = totEntries;
        // The 6-byte entries follow the one-byte area, so they start locklistCount bytes after the
        // lock list start.
        addr = LegacyAddress.LOCKLIST_START_ADDR + nEntries12;
        locklistCount = nEntries12;

        // Continuing the 40-entry example, this pass makes eight reads of 30 bytes, so the total
        // is 40 + 240 = 280 = 40 × 7, matching totBytes.
        while (locklistCount > 0) {
            int nEnt2Read = (nEntries > locklistCount) ? locklistCount : nEntries;
            int bytes2Read = nEnt2Read * 6;

            byte[] data;
            data = irEncoder.legacyKeyRead(1, addr, bytes2Read);
            os.write(data, 0, data.length);

            locklistCount -= nEnt2Read;
            addr += bytes2Read;

            WorkerThread.instance.getCoordinator().wrkProgressIncrement(os.size(), totBytes);
        }

        return os.toByteArray();
    }

    // 75 bytes of the KST,
    // the event or locklist data,
    // 4 bytes filename, then 10 zero bytes
    private byte[] makeKVT(byte what, KSTFile kst, byte[] events, long filename) {
        // The four-argument form always scrambles the result.
        return makeKVT(what, kst, events, filename, true);
    }
    
    private byte[] makeKVT(byte what, KSTFile kst, byte[] events, long filename, boolean xorEnabled) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Only the first 75 KST bytes are copied, leaving out its trailing filename and CRC.
        os.write(kst.eightyNine, 0, 75);
        os.write(events, 0, events.length);  //can be optional

        byte[] wbz4 = new byte[4];
        Util.uint32_to_BE((int) filename, wbz4, 0);
        os.write(wbz4, 0, 4);

        byte[] wbz10 = new byte[10];
        os.write(wbz10, 0, wbz10.length);

        byte[] data = os.toByteArray();
        // Byte 48 is left zero by readKSTFile and receives the file type here, before the CRC is
        // computed.
        data[48] = what; // KVT type
        Util.writeIrDaCRC16(data);
        // Scrambling runs after the CRC, so the CRC covers the plain bytes; it stops 14 bytes
        // before the end, leaving the filename and zero padding unchanged.
        if (xorEnabled) {
            final long seed = Util.LEBytesToLong(keyId.getEight());
            xorWithLfsr(data, seed, data.length - 14, 0);
        }
        return data;
    }

    public KeyBasicInfo getKeyBasicInfo(DormerexLongId keyId) {
        KSTFile kst;
        KeyBasicInfo info = new KeyBasicInfo();
        kst = readKSTFile();
        if (kst != null) {
            // Both battery values come from the 26 config bytes already stored in the KST, with no
            // separate battery read.
            info.battMilliVolts = getBatteryMillivolts(kst.config26);
            info.isBattLow = isBatteryLow(info.battMilliVolts, kst.config26);
            info.keyId = keyId;
            info.isDocked = false;
        }
        return info;
    }

    private byte[] readConfig26() {
        // Keys with product ID 0x66 skip the 0x99 wake write and its 125 ms delay.
        if (keyId.productId != 0x66) {
            // wake the key before reading its config
            byte[] on = {(byte) 0x99};
            irEncoder.legacyKeyWrite(5, 0, on);
            Util.sleep(125);
        }
        // Reads the 26 configuration bytes starting at address 24; index 14 of this block is
        // address 38, the settings byte used elsewhere.
        return irEncoder.legacyKeyRead(1, 24, 26);
    }

    public KSTFile readKSTFile() {
        // KST layout: 0–7 key ID, 8–23 hex of the programmer ID, 24–30 clock, 31–43 personality,
        // 44–47 event count and address, 48 file type, 49–74 config, 75–78 filename, followed by
        // the CRC.
        byte data[] = new byte[89];
        KSTFile kstFile = new KSTFile();
        kstFile.eightyNine = data;

        byte[] cfg26 = readConfig26();
        kstFile.config26 = cfg26;
        kstFile.bitVar1 = cfg26[14];
        kstFile.bitVar2 = cfg26[15];
        kstFile.bitVar3 = cfg26[16];
        kstFile.bitVar4 = cfg26[17];
        kstFile.locklistCount = Util.uint16_from_BE(cfg26, 11);
        // A configure key has bit 0 of bitVar1 set and bit 3 of bitVar2 clear; downloadKey reads
        // the lock list only for these.
        kstFile.isConfigureKey = (kstFile.bitVar1 & 1) != 0 && (kstFile.bitVar2 & 8) == 0;
        if (ir32kCommands != null)
            kstFile.isEnhancedIR32Key = ir32kCommands.isEnhanced();

        byte[] keyID8 = irEncoder.legacyKeyRead(1, 0, 8);
        byte[] gotKeyId = keyId.getEight();

        System.arraycopy(keyID8, 0, data, 0, 8);
        // The ID read from address 0 must match the one this object was created with; a different
        // key stops processing.
        if (!Arrays.equals(keyID8, gotKeyId))
            throw new RuntimeException("Key ID mismatch");

        //convert to AscHex (ASCII BCD), MSB first
        String hx = Util.bytes2hex(irEncoder.getDeviceId().getEight());
        byte b[] = hx.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, data, 8, 16);

        int[] YMDHMSW = readKeyRTC();
        // An unreadable or impossible clock is replaced by 1996-01-01 00:00:00, weekday 1, so
        // rtcToDateTime below cannot fail.
        if (!isRTCValid(YMDHMSW)) {
            YMDHMSW[0] = 1996;
            YMDHMSW[1] = 1;
            YMDHMSW[2] = 1;
            YMDHMSW[3] = 0;
            YMDHMSW[4] = 0;
            YMDHMSW[5] = 0;
            YMDHMSW[6] = 1;
        }
        // Seconds are stored multiplied by 4 and the year as an offset from 1996, e.g. 30 s
        // becomes 120 and 2020 becomes 24.
        data[24] = (byte) (YMDHMSW[5] * 4); //sec
        data[25] = (byte) YMDHMSW[4]; //min
        data[26] = (byte) YMDHMSW[3]; //hr
        data[27] = (byte) YMDHMSW[2]; // day
        data[28] = (byte) YMDHMSW[1]; // month
        data[29] = (byte) YMDHMSW[6]; //weekday
        data[30] = (byte) (YMDHMSW[0] - 1996); //since 1996

        kstFile.keyTime = rtcToDateTime(YMDHMSW);

        byte[] personality = irEncoder.legacyKeyRead(1, 50, 13);
        System.arraycopy(personality, 0, data, 31, 13);

        // Config byte 13 holds the key address of a 4-byte block: event count, then the event
        // pointer, both big-endian.
        int evtPtr = cfg26[13] & 0xFF;
        final byte[] evtAddrCnt = irEncoder.legacyKeyRead(1, evtPtr, 4);
        kstFile.rawEventCount = Util.uint16_from_BE(evtAddrCnt, 0);
        kstFile.eventAddr = Util.uint16_from_BE(evtAddrCnt, 2);

        // cap a corrupt event count at the maximum if the key has not rolled over
        if (!keyId.isIR32Key() && !kstFile.eventsRolledOver() && kstFile.rawEventCount > kstFile.getMaxNumEvents()) {
            SupportLog.log("Warning: Corrupt event count! " + kstFile.rawEventCount + " exceeds "
                    + kstFile.getMaxNumEvents() + " without rollover bit.");
            Util.uint16_to_BE(kstFile.getMaxNumEvents(), evtAddrCnt, 0);
        }

        System.arraycopy(evtAddrCnt, 0, data, 44, 4);
        // The whole config block is kept so the server receives the same configuration bytes used
        // here.
        System.arraycopy(cfg26, 0, data, 49, 26); //save the entire config26

        Util.uint32_to_BE(USB_STATION_REQUEST_FILE_ID, data, 75);
        Util.writeIrDaCRC16(data);

        return kstFile;
    }

    /**
     * Builds a KST for the programmer device itself, with the same hex ID field, filename and CRC
     * as a key KST but no key data.
     */
    public byte[] makeDeviceKST() {
        final byte kst[] = new byte[89];
        final DormerexLongId progrID = irEncoder.getDeviceId();
        final String hx = Util.bytes2hex(progrID.getEight());

        //copy Ascii Hex 8-bytes (AID)
        final byte b[] = hx.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, kst, 8, 16);
        // RXD2 devices also get their raw ID at offset 0; other devices get 0x40 in the type byte
        // instead.
        if (progrID.isRXD2Key())
            System.arraycopy(progrID.getEight(), 0, kst, 0, 8);
        else
            kst[48] = 0x40;

        Util.uint32_to_BE(USB_STATION_REQUEST_FILE_ID, kst, 75);
        Util.writeIrDaCRC16(kst);
        return kst;
    }

    private int getBatteryMillivolts(byte[] config) {
        int millivolts = 0;
        int prodID = config[0] & 0xFF;
        int battVar1 = config[10] & 0xFF;
        int battVar2 = config[24] & 0xFF;

        // Example: product 0x6C with config byte 10 = 204 gives 204 × 5000 / 255 = 4000 mV; an
        // older product with 0xA3 uses only the high nibble, 160 × 5000 / 512 + 1250 = 2812 mV.
        // Unlisted products report 0.
        if (prodID < 0x6C) {
            millivolts = ((battVar1 & 0xF0) * 5000) / 512 + 1250;
        } else if (prodID == 0x6C) {
            millivolts = (battVar1 * 5000) / 0xFF;
        } else if (prodID == 0x6D) {
            millivolts = (battVar2 * 5000) / 0xFF;
        } else if (prodID == 0x6E || prodID == 0x71) {
            millivolts = battVar1 * 6600 / 255;
        } else if (prodID == 0x6F) {
            millivolts = (battVar1 << 3) * 2400 / 1024;
        }
        return millivolts;
    }

    private boolean isBatteryLow(int mv, byte[] config) {
        int prodID = config[0] & 0xFF;
        int battVar1 = config[10] & 0xFF;
        int battVar2 = config[24] & 0xFF;

        int RangeTop = 0;
        if (prodID < 0x6C || prodID == 0x6D) {
            // The threshold comes from the low nibble of config byte 10; nibble 4 gives (0.25 +
            // 4/32) × 5000 = 1875 mV. Unlisted products keep a zero threshold and are never
            // reported as low.
            RangeTop = (int) ((0.25 + ((battVar1 & 0x0F) / 32.0)) * 5000);
        } else if (prodID == 0x6C) {
            RangeTop = battVar2 * 5000 / 0xFF;
        } else if (prodID == 0x6E || prodID == 0x71) {
            RangeTop = battVar2 * 6600 / 255;
        } else if (prodID == 0x6F) {
            RangeTop = 2500;
        }

        return mv < RangeTop;
    }

    public int[] readKeyRTC() {
        byte[] bData;

        //read/write MSB/LSB does not matter for 1-byte RTC vars
        bData = irEncoder.legacyKeyRead(LegacyKeyCmd.cReadKeyRTC, 0, 7);

        // Values above 0x99 are not valid bcd and are marked as -1
        for (int s = 0; s < 7; s++) {
            // Each BCD byte is decoded alone; an invalid one becomes -1, which makes the result
            // fail isRTCValid.
            int val = bData[s] & 0xFF;
            if (val < 0 || val > 0x99)
                bData[s] = (byte) 0xFF;
            else
                bData[s] = Util.fromBCD(bData[s]);
        }

        // {year, month, day, hour, minute, second, weekday}
        return new int[]{
                bData[6] + 1996,
                bData[4],
                bData[3],
                bData[2],
                bData[1],
                bData[0],
                bData[5]
        };
    }


    public boolean isRTCValid(int[] rtc) {
        // Each field is set on today's date in order year, month, day, so the day is checked
        // against the month just set; Joda rejects out-of-range values with
        // IllegalFieldValueException. The weekday is not checked.
        DateTime dt = new DateTime(DateTimeZone.UTC);
        try {
            dt = dt.withYear(rtc[0]);
            dt = dt.withMonthOfYear(rtc[1]);
            dt = dt.withDayOfMonth(rtc[2]);
            dt = dt.withHourOfDay(rtc[3]);
            dt = dt.withMinuteOfHour(rtc[4]);
            dt = dt.withSecondOfMinute(rtc[5]);
        } catch (IllegalFieldValueException ex) {
            return false;
        }

        return true;
    }

    public DateTime rtcToDateTime(int[] rtc) {
        DateTime dt = new DateTime(DateTimeZone.UTC);
        // Expects values that passed isRTCValid; the time is read as UTC with zero milliseconds.
        dt = dt.withDate(rtc[0], rtc[1], rtc[2]);
        dt = dt.withTime(rtc[3], rtc[4], rtc[5], 0);
        return dt;
    }

    private void correctClockDrift(ExplodedKCGFile explodedKCG, EventBundle evtBundle) {

        // Runs when the server reports drift or a new weekday. Example: key time 10:00:00, drift
        // 30 s, 12 s since download, so the clock is set to 10:00:42.
        if (explodedKCG.driftSeconds != 0 || explodedKCG.newWeekday >= 0) {
            SupportLog.log("Correcting key clock by " + explodedKCG.driftSeconds + "s");
            // Whole seconds since download are added, so time spent with the server is not lost
            // from the clock.
            final long now = evtBundle.timeSinceDownload.elapsedMillis() / 1000;
            final double advance = explodedKCG.driftSeconds + now;
            final DateTime correctedTime = evtBundle.eventKeyTime.plusSeconds((int) advance);
            setKeyClock(correctedTime);
        }
    }

    private void checkKeyFirmware() {
        boolean isNewFormat = keyId.isIR32Key();
        // IR32 keys are always checked; other keys only when the server allows key updating.
        if (!serverProps.allowKeyUpdating && !isNewFormat)
            return;


        // -1 is the lookup default, meaning no firmware version is listed for this product.
        if (serverProps.keyFWVersionsByProductID.get(keyId.productId, -1) == -1)
            return;//server cannot provide a firmware version

        int bestFWVersion = serverProps.keyFWVersionsByProductID.get(keyId.productId);
        if (keyId.getFWDecimal() >= bestFWVersion)
            return; // already up to date

        final String qMsg = I18N._T(R.string.your_server_recommends_firmware_version_for_this_key_would_you_like_to_upgrade,
                bestFWVersion);
        WorkerThread.instance.getCoordinator().wrkShowConfirm(qMsg, I18N._T(R.string.upgrade), I18N._T(R.string.not_now));

        // Blocks until the user answers the confirmation; other events are handled while waiting.
        final AppEvent evt = waitForEvent(AppEventType.CONFIRM);
        if (evt.confirmedYes) {
            fw_upgrade(false); //loads best version
            // Afterwards waits for the key to dock, or for an NA event.
            waitForEventOrKeyIn(AppEventType.NA);
        }
    }

    private void fw_upgrade(boolean wantChooseVers) {
        WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.reading_key_status));
        // The status and a full download are taken fresh, because the firmware request carries the
        // KST and the events KVT.
        keyStatus = readKSTFile();
        EventBundle evtBundle = downloadKey(false /*not optional*/);

        if (serverProps == null)
            loadServerProperties();

        if (serverProps.keyFWVersionsByProductID.get(keyId.productId, -1) == -1)
            throw new ShowErrorEx(I18N._T(R.string.server_has_no_firmware_for_this_key_type));

        int bestFWVersion = serverProps.keyFWVersionsByProductID.get(keyId.productId);
        int thisFW = keyId.getFWDecimal();
        int wantedFW = bestFWVersion;

        if (wantChooseVers) {
            String msg = I18N._T(R.string.this_key_has_firmware_the_server_recommends_a_minimum_version_of_enter_the_version_you_wish_to_load, thisFW, bestFWVersion);
            WorkerThread.instance.getCoordinator().wrkPromptForDigits(msg, null, 2, 4);
            AppEvent evt = waitForEvent(AppEventType.DIGITS);
            // The digits prompt allows 2 to 4 digits, and the number entered replaces the
            // recommended version.
            wantedFW = Integer.parseInt(evt.digitsFromPrompt);
            SupportLog.log("User wants firmware " + wantedFW);
        }

        // Only use the KVT from the DL; we already read key.
        byte[] kcf;
        try {
            // Servers that issued an auth token use the newer firmware call; otherwise the older
            // one is used.
            if (webservice.authToken != null) {
                kcf = webservice.getKeyFirmware(wantedFW, keyStatus.eightyNine, evtBundle.eventKVT);
            } else {
                kcf = webservice.getKeyFirmwarePre92(wantedFW, keyStatus.eightyNine, evtBundle.eventKVT);
            }
        } catch (ServerHttpEx ex) {
            // HTTP 500 is reported as the server lacking that version; other HTTP errors
            // propagate.
            if (ex.status == 500) {
                throw new ShowErrorEx(I18N._T(R.string.server_does_not_have_that_firmware_version));

            } else {
                throw ex;
            }
        }

        clearHighSecurityBit();

        // Type of upgrade
        if (keyId.productId == 0x6C || keyId.productId == 0x6D || keyId.productId == 0x6E) {
            bootload_lmn_key(kcf, wantedFW);
        } else if (keyId.isIR32Key()) {
            bootload_ir32key(kcf, wantedFW);
        } else {
            throw new ShowErrorEx(I18N._T(R.string.unsupported_key_type));
        }

        // Verify success
        keyId = new DormerexLongId(irEncoder.legacyKeyRead(1, 0, 8), 0);
        if (!keyId.IsCrcOK())
            throw new RuntimeException(I18N._T(R.string.corrupt_key_id));
        if (keyId.getFWDecimal() != wantedFW) {
            throw new ShowErrorEx(I18N._T(R.string.upgrade_failed_key_still_has_firmware, keyId.getFWDecimal()));
        }

        WorkerThread.instance.getCoordinator().wrkShowInfo(I18N._T(R.string.success_key_upgraded_to_firmware, wantedFW));
    }

    private void bootload_lmn_key(byte[] kcf, int wantedFW) {
        // Byte 0 must be 50 (0x32), the same marker explodeKCG uses for a scrambled file.
        if (kcf[0] != 50)
            throw new RuntimeException("Bad KCG");

        //decrypt
        byte[] decBuff = new byte[kcf.length];
        System.arraycopy(kcf, 0, decBuff, 0, kcf.length);
        final long seed = Util.LEBytesToLong(keyId.getEight());
        // Unscrambles from index 1, leaving the marker byte as is, and works on a copy so the
        // caller's array is unchanged.
        xorWithLfsr(decBuff, seed, decBuff.length, 1);
        kcf = decBuff;

        if (!Util.checkIrDaCRC16(kcf))
            throw new RuntimeException("Corrupt KCG file");

        int ramAddr = 0x8400;

        WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.sending_firmware));
        // The whole image is written starting at RAM address 0x8400 in one write.
        irEncoder.legacyKeyWrite(4, ramAddr, kcf);

        // tell the key to load the firmware that was just sent
        byte[] w31 = new byte[31]; //value is irrelevant
        irEncoder.legacyKeyWrite(5, 24031, w31);

        WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.waiting_for_key_reboot));
        // Gives the key 10 seconds to reboot before asking which key is docked.
        workerCtx.CheckCancel(10000);

        DormerexLongId newKey = irEncoder.getDockedKey();
        if (newKey == null || newKey.getFWDecimal() != wantedFW)
            throw new ShowErrorEx(I18N._T(R.string.firmware_upgrade_failed));
        else {
            keyId = newKey;
        }

        // Returns only once a key is docked again; it never times out, but it can be cancelled.
        while (irEncoder.getDockedKey() == null) {
            workerCtx.CheckCancel(250);
        }
    }

    private void bootload_ir32key(byte[] kcf, int wantedFW) {

        final WorkerUpdateUI wui = WorkerThread.instance.getCoordinator();

        wui.wrkProgress(I18N._T(R.string.sending_firmware), "" + wantedFW);
        wui.wrkProgressIncrement(0, kcf.length);

        int offs = 0;
        while (offs < kcf.length) {
            workerCtx.CheckCancel();
            // The helper returns the next offset, so the loop ends once the whole image has been
            // sent.
            offs = ir32kCommands.sendFirmwarePacket(kcf, offs);
            wui.wrkProgressIncrement(offs, kcf.length);
        }

        wui.wrkProgress(I18N._T(R.string.applying_firmware));
        final int waitInSeconds = 15;
        wui.wrkProgressIncrement(0, waitInSeconds);
        // Waits 15 seconds in one-second steps, so progress moves and cancel is checked each
        // second.
        for (int i = 0; i < waitInSeconds; i++) {
            workerCtx.CheckCancel(1000);
            wui.wrkProgressIncrement(i + 1, waitInSeconds);
        }

        DormerexLongId newKey = irEncoder.getDockedKey(true);
        if (newKey != null && newKey.getFWDecimal() == wantedFW) {
            keyId = newKey;
        } else
            throw new ShowErrorEx(I18N._T(R.string.firmware_upgrade_failed));

        wui.wrkShowInfo(I18N._T(R.string.firmware_upgrade_complete));
        workerCtx.CheckCancel(1500);
    }

    private void writeKeyEvent(int type, byte[] extraBytes) {
        // Kinds are limited to 0–31, and extraBytes must hold at least 4 bytes.
        if (type < 0 || type >= 32)
            throw new RuntimeException("type out of range");
        byte[] data = new byte[5];
        data[0] = (byte) type;
        data[1] = extraBytes[0];
        data[2] = extraBytes[1];
        data[3] = extraBytes[2];
        data[4] = extraBytes[3];
        // The 5-byte record is sent as a key command, not written to a memory address.
        irEncoder.legacyKeyWrite(0, LegacyKeyCmd.cWriteKeyEvent, data);
    }

    private void execWriteCmds(final List<KeyWriteCmd> writeCmds, MyProgress myProgress) {
        for (KeyWriteCmd cmd : writeCmds) {
            irEncoder.legacyKeyWrite(cmd.cmd, cmd.addr, cmd.data);
            // The count accumulates in the progress object, so a progress object shared across
            // calls keeps rising.
            myProgress.sent += cmd.data.length;
            myProgress.updateProgress(myProgress.sent, myProgress.total);
        }
    }

    private void applySyncKCG(byte[] kcgFile, EventBundle evtBundle) {

        ExplodedKCGFile explodedKCG = explodeKCG(kcgFile);
        // A sync KCG must contain a write to address 0x32; a negative search result means it has
        // none.
        final int dlByteIdx = explodedKCG.searchWriteCmdByte(0x32);
        if (dlByteIdx < 0) throw new RuntimeException("Invalid sync KCG from server");

        boolean wasDisabled = clearHighSecurityBit();
        // Events are cleared before the server's writes; clearKeyEvents refuses if the key logged
        // events since the download.
        clearKeyEvents(evtBundle.rawEventCount);

        correctClockDrift(explodedKCG, evtBundle);
        MyProgress progress = new MyProgress() {
            @Override
            public void updateProgress(int cur, int max) {
                WorkerThread.instance.getCoordinator().wrkProgressIncrement(cur, max);
            }
        };
        progress.total = explodedKCG.countTotalBytesToWrite();
        execWriteCmds(explodedKCG.writeCmds, progress);

        // Logs kind 22 with the file ID once all writes succeed, and before the high-security bit
        // is restored.
        writeKeyEvent(22, explodedKCG.fileID);

        if (wasDisabled)
            restoreHighSecurityBit();
    }

    private void clearKeyEvents(int rawEventCount) {
        if (ir32kCommands != null) {
            ir32kCommands.clearEvents(rawEventCount);
        } else {
            //preserve the addr (indirect pointer address)
            int addr = irEncoder.legacyKeyRead(1, 37, 1)[0] & 0xFF;
            int curEvents = Util.uint16_from_BE(irEncoder.legacyKeyRead(1, addr, 4), 0);
            // A different count means events were added since the download; zeroing then would
            // discard events the server never received.
            if (curEvents != rawEventCount) {
                throw new RuntimeException("Unexpected event count mismatch: " + curEvents + " != " + rawEventCount);
            }

            byte[] eventPtrBuf = new byte[2];
            // Only the 2-byte count is zeroed; the 2-byte event pointer after it is left in place.
            irEncoder.legacyKeyWrite(4, addr, eventPtrBuf); //just zero
        }
    }

    private void setKeyClock(DateTime nowUTC) {
        // The key stores the year as two BCD digits from 1996, so only 1996–2095 fits.
        if (nowUTC.getYear() < 1996 || nowUTC.getYear() - 1996 > 99)
            throw new RuntimeException("year out of range");
        byte[] time = new byte[7];
        time[0] = Util.toBCD(nowUTC.getSecondOfMinute());
        time[1] = Util.toBCD(nowUTC.getMinuteOfHour());
        time[2] = Util.toBCD(nowUTC.getHourOfDay());
        time[3] = Util.toBCD(nowUTC.getDayOfMonth());
        time[4] = Util.toBCD(nowUTC.getMonthOfYear());
        // Joda numbers Sunday 7, while the key uses 0 for Sunday.
        time[5] = Util.toBCD(nowUTC.getDayOfWeek() == 7 ? 0 : nowUTC.getDayOfWeek());
        time[6] = Util.toBCD(nowUTC.getYear() - 1996);

        irEncoder.legacyKeyWrite(LegacyKeyCmd.cSetKeyRTC, 0, time);

        // read back the RTC to verify
        Util.sleep(25); //allow "ticking"
        DateTime newNowUTC = rtcToDateTime(readKeyRTC());
        // A read back one second later is accepted, because the clock may tick during the 25 ms
        // wait.
        if (!nowUTC.equals(newNowUTC) && !nowUTC.plusSeconds(1).equals(newNowUTC))
            throw new RuntimeException("Failed to set key clock");
    }

    private void applyConfigKCG(byte[] kcgFile) {

        ExplodedKCGFile explodedKCG = explodeKCG(kcgFile);

        clearHighSecurityBit();
        // Logs kind 23 with the file ID before any configuration byte is written.
        writeKeyEvent(23, explodedKCG.fileID);

        // Disable the key while the configuration is written.
        quickDisableKey();

        if (ir32kCommands != null) {
            //unconditionally enable "enhanced" before writing locklist
            ir32kCommands.setEnhanced(true);
            // Extract the lock entries from the KCG and send them separately
            byte[] locklistCmds = explodedKCG.removeLocklistCommands();

            final WorkerUpdateUI wui = WorkerThread.instance.getCoordinator();
            // Lock entries go through the IR32 helper and are removed from the KCG, so the write
            // commands below skip them.
            ir32kCommands.sendLocklist(locklistCmds, new IProgress() {
                public void updateProgress(int cur, int max) {
                    wui.wrkProgressIncrement(cur, max);
                }
            });
        }

        // Holds the KCG's settings value, or a negative result when the file does not write it.
        int initialSettings = explodedKCG.searchWriteCmdByte(LegacyAddress.BITVAR1_ADDR);
        boolean wasDisabled = initialSettings >= 0 && (initialSettings & 0x40) != 0;
        int NewByte38 = initialSettings & ~0x40;
        // The settings are written with the disable bit set and the high-security bit clear, so
        // the key stays disabled while the rest is written.
        explodedKCG.updateWriteByte(LegacyAddress.BITVAR1_ADDR, (byte) (NewByte38 | 0x20)); // write the settings with the disable bit set

        final int oldScnCnt976 = explodedKCG.searchWriteCmdByte(0x3D0);
        // A positive scene counter from the KCG is first written as 0 and restored after all other
        // writes.
        if (oldScnCnt976 > 0)
            explodedKCG.updateWriteByte(0x3D0, (byte) 0x00); // write 00 for the scene counter first

        execWriteCmds(explodedKCG.writeCmds, new MyProgress() {
            @Override
            public void updateProgress(int cur, int max) {
                WorkerThread.instance.getCoordinator().wrkProgressIncrement(cur, explodedKCG.countTotalBytesToWrite());
            }
        });

        if (oldScnCnt976 > 0) {
            // restore the scene counter value from the KCG
            irEncoder.legacyKeyWrite(4, 0x3D0, new byte[]{(byte) oldScnCnt976});
        }

        // If the KCG's own settings leave bit 0x20 clear, the final settings are written without
        // it, so the key ends up enabled.
        if (initialSettings >= 0 && (initialSettings & 0x20) == 0) {
            // the KCG leaves the key enabled, so clear the disable bit again
            irEncoder.legacyKeyWrite(4, LegacyAddress.BITVAR1_ADDR, new byte[]{(byte) NewByte38});
        }

        int locklistCount = explodedKCG.searchWriteCmdShort(LegacyAddress.LOCKLIST_COUNT_ADDR);
        // Non-IR32 keys whose lock list count changed get a second kind-23 event.
        if (!keyId.isIR32Key() && locklistCount != -1 && keyStatus.locklistCount != locklistCount) {
            writeKeyEvent(23, explodedKCG.fileID);
        }

        writeKeyEvent(22, explodedKCG.fileID);

        // Force-check runs after kind 22 is logged; the high-security bit comes back last, only if
        // the KCG set it.
        forceCheckKeySch();
        if (wasDisabled) {
            restoreHighSecurityBit();
        }
    }

    private ExplodedKCGFile explodeKCG(byte[] kcgFile) {

        // 0x32 marks an encrypted KCG
        if (kcgFile[0] == 0x32) {
            byte[] decBuff = new byte[kcgFile.length];
            System.arraycopy(kcgFile, 0, decBuff, 0, kcgFile.length);
            final long seed = Util.LEBytesToLong(keyId.getEight());
            // Unscrambling starts at index 1, so the 0x32 marker byte stays in the copy.
            xorWithLfsr(decBuff, seed, decBuff.length, 1);
            kcgFile = decBuff;
        }
        ExplodedKCGFile explodedKCG = new ExplodedKCGFile(kcgFile);

        // 255 in the first target byte means the file names no key; any other value must match the
        // key's 4-byte ID.
        if ((explodedKCG.targetKeySerial[0] & 0xFF) != 255) //means validate to file (some files have this)
        {
            if (!Arrays.equals(explodedKCG.targetKeySerial, keyId.getFour()))
                throw new RuntimeException("KCG target key mismatch"); //or corrupt KCG
        }
        return explodedKCG;
    }

    private void synchronizeKey(EventBundle evtBundle) {
        // Loops until a sync KCG applies. Job and login errors prompt for a number and retry; a
        // reinitialize-type error triggers initializeKey once, and a second one propagates.
        for (boolean allowReinit = false; ; ) {
            workerCtx.CheckCancel();
            long eventDownloadTime = Util.toDormerexTime(evtBundle.eventDownloadTime.toDate());
            try {
                WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.uploading_events));

                byte[] kcgFile = webservice.getSynchronizationCmd(keySerial, evtBundle.eventKVT, evtBundle.locklistKVT,
                        keyStatus.eightyNine, eventDownloadTime, programmerCode);

                WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.setting_key_clock));
                applySyncKCG(kcgFile, evtBundle);
                break;
            } catch (WebServiceEx ex) {
                if (ex.code == ErrorCode.PROG_JOB_NUMBER_REQD || ex.code == ErrorCode.PROG_JOB_NOT_FOUND) {
                    programmerCode = promptJobOrAdminNumber(false);
                } else if (ex.code == ErrorCode.NEED_LOGIN_NUM_4_EVENTS) {
                    programmerCode = promptJobOrAdminNumber(false);
                } else if (!allowReinit && (ex.code == ErrorCode.KEY_UNINITIALIZED || ex.code == ErrorCode.KEY_DATA_MISMATCH
                        || ex.code == ErrorCode.BAD_DATA_FILE)) {
                    allowReinit = true; //must make only 1 pass to prevent loop
                    // Means key has incomplete configuration
                    initializeKey();
                } else {
                    throw ex;
                }
            }
        }
    }

    private KeyConfig getKeyConfig(int programmerCode) {
        boolean firstPass = true;
        // Cleared so a PIN from an earlier configuration request is not resent.
        newPIN = null;
        while (true) {
            workerCtx.CheckCancel();
            // Skips the progress message only on the first request after a pass that left the key
            // disabled.
            if (!keyWasDisabled || !firstPass)
                WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.requesting_key_configuration));
            try {
                return webservice.getKeyConfig2(keyStatus.eightyNine, programmerCode, newPIN);
            } catch (WebServiceEx ex) {
                if (ex.code == ErrorCode.KEY_DOESNT_EXIST) {
                    issueKey();
                } else if (ex.code == ErrorCode.PIN_INPUT_REQUIRED) {
                    // After the user creates a PIN, the request is repeated with it; verifyPIN
                    // later offers the same PIN as the first attempt.
                    newPIN = promptForNewPIN();
                } else {
                    throw ex;
                }
                firstPass = false;
            }
        }
    }

    private void loadServerProperties() {
        workerCtx.CheckCancel();
        serverProps = webservice.getServerProperties();
        SupportLog.log("Server is " + serverProps.infoStr());
    }

    private void initializeKey() {
        webservice.initializeKey(keySerial, keyStatus.eightyNine);
    }


    private void issueKey() {
        // The first attempt sends "-1"; if the server answers UNKNOWN_ISSUE_NUMBER, the user is
        // prompted, with the last entry pre-filled.
        String keyIssueNumber = "-1";
        String prevIssueNumber = null;
        while (true) {
            workerCtx.CheckCancel();
            try {
                webservice.issueKey(keyIssueNumber, keyStatus.eightyNine, keySerial);
                break;
            } catch (WebServiceEx ex) {
                if (ex.code == ErrorCode.UNKNOWN_ISSUE_NUMBER) {
                    prevIssueNumber = promptKeyIssueNumber(prevIssueNumber);
                    keyIssueNumber = prevIssueNumber;
                } else {
                    throw ex;
                }
            }
        }
    }

    @Override
    public void activateKey() {
        throw new RuntimeException("Don't call activateKey() this on legacy keys!!");
    }

    @Override
    public void deactivateKey() {
        throw new RuntimeException("Don't call deactivateKey() call this on legacy keys!!");
    }

    @Override
    public KeyStats gatherKeyStats(boolean resetAfter) {
        throw new RuntimeException("Don't call gatherKeyStats() this on legacy keys!!");
    }

    @Override
    public void echoTest() {
        throw new RuntimeException("Don't call echoTest() this on legacy keys!!");
    }

    public void streamTest(int len, int returnMode) {
        // With len > 0, the payload is the bytes 0, 1, 2, ... up to len−1; otherwise a positive
        // returnMode is sent in Pointer2.
        WebHeadType send = new WebHeadType(WFKCommandCodes.cWFKStreamTest);
        if (len > 0) {
            send.data = new byte[len];
            for (int ii = 0; ii < len; ++ii)
                send.data[ii] = (byte) ii;
        } else if (returnMode > 0) {
            send.Pointer2 = returnMode;
        }
        irEncoder.doCmd(send, 3);
    }

    /**
     * Wait for a key to dock, OR for a user-approved event to arrive (user approved by the delegate).
     *
     * @return the approved event, or null if a key docked.
     */
    private AppEvent waitForEventOrKeyIn(AppEventType approvedEvt) {
        // Returns null once a key is docked, or the first event of the approved type; other events
        // are handled while waiting.
        DormerexLongId key = irEncoder.getDockedKey(true);
        while (key == null) {
            AppEvent evt = workerCtx.CheckAppEvent(0);
            if (evt != null) {
                if (evt.type == approvedEvt)
                    return evt;
                workerCtx.HandleAppEvent(evt);
            }
            key = irEncoder.waitForKeyIn(50).first;
        }
        return null;
    }

    private AppEvent waitForEventOrKeyOut(AppEventType approvedEvt) {
        DormerexLongId key = irEncoder.getDockedKey();
        boolean keyBlank = key == null;
        // Loops while a key is docked or the ID is zero; KeyGoneEx is thrown once the key is out
        // and the ID is nonzero.
        boolean noId = (keyId.getID() == 0);
        while (!keyBlank || noId) {
            AppEvent evt = workerCtx.CheckAppEvent(0);
            if (evt != null) {
                if (evt.type == approvedEvt)
                    return evt;
                workerCtx.HandleAppEvent(evt);
            }
            keyBlank = irEncoder.waitForKeyOut(50);
        }

        throw new KeyGoneEx();
    }

    private AppEvent waitForEvent(AppEventType waitForType) {
        // Polls without sleeping until an event of the wanted type arrives, passing other events
        // on for handling.
        while (true) {
            AppEvent evt = workerCtx.CheckAppEvent(0);
            if (evt != null) {
                if (evt.type == waitForType)
                    return evt;
                workerCtx.HandleAppEvent(evt);
            }
        }
    }


    private void showKeyReady()
    {
        String what;

        if (keyWasDisabled)
            what = I18N._T(R.string.key_disabled);
        else {
            what = I18N._T(R.string.success);
            // On success, the server message is placed first, ahead of the upload and battery
            // lines.
            summaryLines.add(0, I18N._T(R.string.key_has_latest_settings_from_server));
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String line : summaryLines) {
            if (first) {
                first = false;
            } else {
                sb.append("\n");
            }
            // Lines are joined with newlines, each starting with a bullet.
            sb.append("\u2022"); //bullet point
            sb.append(line);
        }

        WorkerThread.instance.getCoordinator().wrkKeyReady(
                what, keyWasDisabled, sb.toString()
        );
    }

    private String promptForNewPIN() {
        String pin = "";
        String prevPIN = null;
        // Repeats until the confirmation equals the first entry; the earlier confirmation
        // pre-fills the next first prompt.
        while (!pin.equals(prevPIN)) {
            pin = promptForPIN(I18N._T(R.string.please_create_a_new_digit_pin), prevPIN);
            prevPIN = promptForPIN(I18N._T(R.string.confirm_your_new_pin), null);
        }
        return pin;
    }

    private String promptForPIN(String msg, String prevPIN) {
        // PIN prompts accept 4 to 8 digits.
        WorkerThread.instance.getCoordinator().wrkPromptForDigits(msg, prevPIN, 4, 8,null, true);
        AppEvent evt = waitForEvent(AppEventType.DIGITS);
        return evt.digitsFromPrompt;
    }

    private int promptJobOrAdminNumber(boolean allowSkip) {
        String prev = null;
        // A positive current code pre-fills the prompt.
        if (programmerCode > 0)
            prev = "" + programmerCode;

        String msg = allowSkip ?
                I18N._T(R.string.if_you_would_like_to_use_a_programming_job_or_login_enter_it_now) :
                I18N._T(R.string.a_programming_job_or_login_is_required);

        // Job and login numbers must be exactly 8 digits; the Skip button appears only when
        // allowSkip is set.
        WorkerThread.instance.getCoordinator().wrkPromptForDigits(msg, prev,
                8, 8, allowSkip ? I18N._T(R.string.skip) : null,
                false);

        AppEvent evt = waitForEvent(AppEventType.DIGITS);
        return Integer.parseInt(evt.digitsFromPrompt);
    }

    private String promptKeyIssueNumber(String prevValue) {
        String msg = I18N._T(R.string.please_enter_issue_or_mission_number);
        // Issue numbers accept 4 to 10 digits.
        WorkerThread.instance.getCoordinator().wrkPromptForDigits(msg, prevValue,4, 10);
        AppEvent evt = waitForEvent(AppEventType.DIGITS);
        return evt.digitsFromPrompt;
    }

    private void setKeyInfoFooter(String keyPart) {
        String batt = "";
        if (keyPart == null)
            keyPart = "";
        // The serial is appended in brackets unless keyPart already contains it.
        if (!keyPart.contains(keySerial))
            keyPart += " (" + keySerial + ")";

        KeyBasicInfo info = getKeyBasicInfo(keyId);
        String battString;
        if (info != null) {
            // Voltage is shown with two decimals, e.g. 2812 mV as "2.81".
            battString = String.format(Locale.US,"%.2f", info.battMilliVolts / 1000.f);
            if (info.isBattLow)
                batt = " " + I18N._T(R.string.low);
        } else
            battString = "?";
        String footer = I18N._T(R.string.firmware_product_battery_v,
                keyPart, keyId.getFWString(),
                keyId.productId, battString, batt);
        WorkerThread.instance.getCoordinator().wrkUpdateFooter(footer);
    }

    // XOR data[start..size) with an LFSR stream seeded by the key ID
    private void xorWithLfsr(byte[] data, long seed, int size, int start) {
        long PrimesProduct = 4294967296L;

        int primes[] = {6, 2, 3, 5, 17917577, 2, 2, 2, 2, 2, 3, 13, 23, 47, 2, 2, 2, 199};

        int i = 1;
        // primes[0] gives how many following entries are multiplied into the 2^32 base; the rest
        // are multiplied into rTemp and added to form the feedback value.
        while (i <= primes[0]) {
            PrimesProduct = PrimesProduct * primes[i];
            i += 1;
        }
        int rTemp = 1;
        while (i < primes.length) {
            rTemp = rTemp * primes[i];
            i += 1;
        }

        long FourWordsPlusPrime = PrimesProduct + rTemp;
        long KeyID = seed; // 8-byte number


        for (int index = start; index < size; ++index) {
            int c = data[index];
            int ii = c & 0xFF;
            // Each byte is XORed with the state's low byte. The state then shifts right, XORing in
            // the feedback value when the bit shifted out was 1, so the same seed and start always
            // give the same stream and applying it twice restores the data.
            ii = ii ^ (int) (KeyID & 0xFF);
            data[index] = (byte) ii;

            long seedLSB = (KeyID & 0x01);
            if (seedLSB == 1) {
                KeyID = (KeyID >>> 1) ^ (FourWordsPlusPrime);
            } else
                KeyID = (KeyID >>> 1);
        }

    }


}
