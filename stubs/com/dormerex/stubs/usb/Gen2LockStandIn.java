// Stand-in for a gen2 CyberLock held to the lock programmer: its id (with its firmware version),
// master password, its 128-byte configuration (password file id and sizes, group ids, lost keys,
// encryption mode, key mode, open delay, op mode, config id), passwords, lost key ids, events
// (10-byte records), boot file and classic configurations. It answers the gen2 lock commands once
// unlocked with its master password (a 1-byte answer is the lock's status code), and takes a
// classic (gen1) configuration with its master password.
package com.dormerex.stubs.usb;

import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.generated.FCLockConTen;
import com.dormerex.cyberlink.logic.generated.FCLockConType;
import com.dormerex.cyberlink.logic.generated.FCLockStatusType;
import com.dormerex.cyberlink.logic.generated.FlashFileType;
import com.dormerex.cyberlink.logic.generated.PWFileHeadType;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Gen2LockStandIn {
    public final byte[] id;
    public byte[] masterPassword;
    public FCLockConType con = new FCLockConType();
    public byte[] passwords = new byte[0], lostKeys = new byte[0];
    public final List<byte[]> events = new ArrayList<>();
    /** The boot file sent last, and the classic configurations taken. */
    public byte[] firmware;
    public final List<byte[]> classicConfigs = new ArrayList<>();
    private boolean unlocked;

    /** A lock with an access event for each key id given. */
    public Gen2LockStandIn(int serial, byte[] masterPassword, int... keyIds) {
        id = LegacyKeyStandIn.makeId(0x63, serial);
        con.SerID = id.clone();
        this.masterPassword = masterPassword;
        for (int key : keyIds) {
            byte[] e = new byte[10];
            e[0] = 1;
            Util.uint32_to_BE(key, e, 1);
            events.add(e);
        }
    }

    synchronized byte[] command(int cmd, int status, int addr, int dlen, byte[] data) {
        if (cmd == 0x31) { // public info: the config, then the status
            FCLockStatusType sta = new FCLockStatusType();
            sta.EventAddr = events.size() * 10;
            byte[] p = new byte[FCLockConType.TotalSize + FCLockStatusType.TotalSize];
            con.ToBytes(p, 0);
            sta.ToBytes(p, FCLockConType.TotalSize);
            return p;
        }
        if (cmd == 0x32 && status == 1) { // verify the master password
            unlocked = Arrays.equals(data, masterPassword);
            return unlocked ? new byte[0] : new byte[]{14};
        }
        if (!unlocked)
            return new byte[]{19}; // not authorized
        if (cmd == 0x37) { // read the event file: dlen bytes from addr
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (byte[] e : events)
                file.write(e, 0, 10);
            return Arrays.copyOfRange(file.toByteArray(), addr, addr + dlen);
        }
        if (cmd == 0x36) {
            // The boot file in chunks at (status << 16) + addr; once whole (the size in its header,
            // IrDA CRC) its version (SVersion.BVersion) is the lock's.
            int offset = (status << 16) + addr;
            firmware = Arrays.copyOf(offset == 0 ? new byte[0] : firmware, offset + dlen);
            System.arraycopy(data, 0, firmware, offset, dlen);
            FlashFileType f = FlashFileType.FromBytes(firmware, 0);
            if (firmware.length == f.FileSize && Util.checkIrDaCRC16(firmware)) {
                id[1] = (byte) f.SVersion;
                id[2] = (byte) f.BVersion;
                id[7] = Util.Crc8(id, 0, 7);
                con.SerID = id.clone();
            }
        } else if (cmd == 0x38 && status == 8) { // lost keys file: file header, then the key ids
            lostKeys = Arrays.copyOfRange(data, FlashFileType.TotalSize, data.length);
            con.NumLostKey = lostKeys.length / 4;
            con.LKeyCRC16 = Util.Crc16(lostKeys, 0, lostKeys.length);
        } else if (cmd == 0x38) { // password file: file header (id), password header (sizes, group ids), passwords
            PWFileHeadType h = PWFileHeadType.FromBytes(data, FlashFileType.TotalSize);
            con.PWFileID = FlashFileType.FromBytes(data, 0).FileID;
            con.NumPWords = h.NumPWords;
            con.PWordSize = h.PWordSize;
            con.PWMoveSize = h.PWMoveSize;
            con.GroupID = h.GroupID.clone();
            passwords = Arrays.copyOfRange(data, FlashFileType.TotalSize + PWFileHeadType.TotalSize, data.length);
        } else if (cmd == 0x30 && status == 0x09) { // remove events
            events.clear();
        } else if (cmd == 0x30 && status == 0x04) { // format: the default configuration, no passwords or lost keys
            con = new FCLockConType();
            con.SerID = id.clone();
            passwords = lostKeys = new byte[0];
        } else if (cmd == 0x30 && status == 0x63) {
            con.EncMode = Util.uint16_from_LE(data, 0);
        } else if (cmd == 0x30 && status == 0x65) {
            masterPassword = data;
        } else if (cmd == 0x30 && status == 0x68) { // LBitVar1 .. AccDelay
            FCLockConTen t = FCLockConTen.FromBytes(data, 0);
            con.LBitVar1 = t.LBitVar1;
            con.LBitVar2 = t.LBitVar2;
            con.KeyMode = t.KeyMode;
            con.AccDelay = t.AccDelay;
        } else if (cmd == 0x30 && status == 0x67) { // op mode: bits to set, bits to clear
            con.OpMode.bits = (con.OpMode.bits | LittleEndian.readUInt32(data, 0)) & ~LittleEndian.readUInt32(data, 4);
        } else if (cmd == 0x30 && status == 0x0C) {
            con.CConfigID = LittleEndian.readUInt32(data, 0);
        } else {
            return new byte[]{2}; // not supported
        }
        return new byte[0];
    }

    /** A classic configuration (128 bytes), taken when the password is the master password. */
    synchronized boolean classicConfig(byte[] password, byte[] config) {
        return Arrays.equals(password, masterPassword) && classicConfigs.add(config);
    }
}
