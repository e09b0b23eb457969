/*
 * Wraps a 32-bit option word stored as 4 little-endian bytes, with one Get/Set pair per named bit.
 * Every accessor reads or changes the single shared field bits. FromBytes, any number of Set calls
 * and then ToBytes therefore round-trip the word, and every untouched bit, named or not, keeps its
 * value. DebugString reports each named flag and then the raw word. SelfTest fills the word at
 * random, serializes it, parses it back and compares.
 */
package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

/**
 * OpMode bitmask<br> Each bit of this word indicates a yes/no program option<br> Bits specified as 'unused' are not checked, and could be anything.<br> Bits specified as 'reserved' must be the last 32 bits and should be 0<br>
 */
public class FCOPModeType
{
	/** Serialized size in bytes */
	public static final int TotalSize = 4;

	/**
	 * Each mask is a single bit; bits 0 through 14 and 16 through 20 have names here, while bit 15
	 * (0x8000) and anything above 0x00100000 are reachable only through the raw bits field.
	 */
	public static final long LDebugMode = 0x00000001L;
	public static final long FLashLockCmd = 0X00000002L;
	public static final long NoDateEvent = 0X00000004L;  /* Do not log date events (direct program) */
	public static final long FCEncryptOutput = 0X00000008L;
	public static final long FCManualMode = 0X00000010L;
	public static final long unused1 = 0X00000020L;
	public static final long NoMasterPWOpen = 0X00000040L;
	public static final long NoMasterKOpen = 0X00000080L;
	public static final long FwdKCode = 0X00000100L;
	public static final long BwdKCode = 0X00000200L;
	public static final long RollOverPWord = 0X00000400L; // A & B:Program is updated when credentials are updated (copied from current program)
	public static final long ShiftAListPWord = 0X00000800L;
	public static final long FCForcePWordRoll = 0X00001000L; // A:each attempt to interrogate, program or use credentials will update instead
	public static final long TwoSetPWords = 0X00002000L;
	public static final long NoPWordDLoad = 0X00004000L;
	public static final long FCLockReseted = 0X00010000L; // C(Ocelot):Lock was factory reset, if PC app doesn't detect this, keys and credentials are cleared
	public static final long ConfigSet2 = 0X00020000L;
	public static final long TwoConSet = 0X00040000L;
	public static final long FCEvtRollOver = 0X00080000L;
	public static final long FCMPWConfig = 0X00100000L;

	/**
	 * Held in a long, the type readUInt32 returns and writeUInt32 takes, so the full unsigned
	 * 32-bit word fits.
	 */
	public long bits;

	/**
	 * Sets or clears only the bits in mask and leaves every other bit as it was; e.g. bits
	 * 0x00000403 with SetFLashLockCmd(false) is ANDed with ~0x2 and becomes 0x00000401.
	 */
	private void setBit(long mask, boolean v)
	{
		if (v)
		{
			bits |= mask;
		}
		else
		{
			bits &= ~mask;
		}
	}

	/**
	 * Each getter tests one mask against bits, so it reflects whatever bits last held, whether
	 * that came from a setter, FromBytes or direct assignment.
	 */
	public boolean GetLDebugMode()
	{
		return (bits & LDebugMode) != 0;
	}

	public void SetLDebugMode(boolean v)
	{
		setBit(LDebugMode, v);
	}

	public boolean GetFLashLockCmd()
	{
		return (bits & FLashLockCmd) != 0;
	}

	public void SetFLashLockCmd(boolean v)
	{
		setBit(FLashLockCmd, v);
	}

	public boolean GetNoDateEvent()
	{
		return (bits & NoDateEvent) != 0;
	}

	public void SetNoDateEvent(boolean v)
	{
		setBit(NoDateEvent, v);
	}

	public boolean GetFCEncryptOutput()
	{
		return (bits & FCEncryptOutput) != 0;
	}

	public void SetFCEncryptOutput(boolean v)
	{
		setBit(FCEncryptOutput, v);
	}

	public boolean GetFCManualMode()
	{
		return (bits & FCManualMode) != 0;
	}

	public void SetFCManualMode(boolean v)
	{
		setBit(FCManualMode, v);
	}

	/**
	 * The unused1 bit gets accessors like the others, so it can be read and preserved even though
	 * nothing here gives it a meaning.
	 */
	public boolean Getunused1()
	{
		return (bits & unused1) != 0;
	}

	public void Setunused1(boolean v)
	{
		setBit(unused1, v);
	}

	public boolean GetNoMasterPWOpen()
	{
		return (bits & NoMasterPWOpen) != 0;
	}

	public void SetNoMasterPWOpen(boolean v)
	{
		setBit(NoMasterPWOpen, v);
	}

	public boolean GetNoMasterKOpen()
	{
		return (bits & NoMasterKOpen) != 0;
	}

	public void SetNoMasterKOpen(boolean v)
	{
		setBit(NoMasterKOpen, v);
	}

	public boolean GetFwdKCode()
	{
		return (bits & FwdKCode) != 0;
	}

	public void SetFwdKCode(boolean v)
	{
		setBit(FwdKCode, v);
	}

	public boolean GetBwdKCode()
	{
		return (bits & BwdKCode) != 0;
	}

	public void SetBwdKCode(boolean v)
	{
		setBit(BwdKCode, v);
	}

	public boolean GetRollOverPWord()
	{
		return (bits & RollOverPWord) != 0;
	}

	public void SetRollOverPWord(boolean v)
	{
		setBit(RollOverPWord, v);
	}

	public boolean GetShiftAListPWord()
	{
		return (bits & ShiftAListPWord) != 0;
	}

	public void SetShiftAListPWord(boolean v)
	{
		setBit(ShiftAListPWord, v);
	}

	public boolean GetFCForcePWordRoll()
	{
		return (bits & FCForcePWordRoll) != 0;
	}

	public void SetFCForcePWordRoll(boolean v)
	{
		setBit(FCForcePWordRoll, v);
	}

	public boolean GetTwoSetPWords()
	{
		return (bits & TwoSetPWords) != 0;
	}

	public void SetTwoSetPWords(boolean v)
	{
		setBit(TwoSetPWords, v);
	}

	public boolean GetNoPWordDLoad()
	{
		return (bits & NoPWordDLoad) != 0;
	}

	public void SetNoPWordDLoad(boolean v)
	{
		setBit(NoPWordDLoad, v);
	}

	public boolean GetFCLockReseted()
	{
		return (bits & FCLockReseted) != 0;
	}

	public void SetFCLockReseted(boolean v)
	{
		setBit(FCLockReseted, v);
	}

	public boolean GetConfigSet2()
	{
		return (bits & ConfigSet2) != 0;
	}

	public void SetConfigSet2(boolean v)
	{
		setBit(ConfigSet2, v);
	}

	public boolean GetTwoConSet()
	{
		return (bits & TwoConSet) != 0;
	}

	public void SetTwoConSet(boolean v)
	{
		setBit(TwoConSet, v);
	}

	public boolean GetFCEvtRollOver()
	{
		return (bits & FCEvtRollOver) != 0;
	}

	public void SetFCEvtRollOver(boolean v)
	{
		setBit(FCEvtRollOver, v);
	}

	public boolean GetFCMPWConfig()
	{
		return (bits & FCMPWConfig) != 0;
	}

	public void SetFCMPWConfig(boolean v)
	{
		setBit(FCMPWConfig, v);
	}

	public static FCOPModeType FromBytes(byte[] data, int offset)
	{
		// Checks the length before reading, so a short buffer raises InvalidStructData instead of
		// an index error; e.g. an 8-byte array accepts offsets up to 4.
		if (data.length - offset < TotalSize)
		{
			throw new InvalidStructData("data too short for FCOPModeType");
		}
		FCOPModeType res = new FCOPModeType();
		// Reads the word little-endian: bytes 01 04 00 00 give 0x00000401, which makes
		// GetLDebugMode and GetRollOverPWord true and every other named flag false.
		res.bits = LittleEndian.readUInt32(data, offset);
		return res;
	}

	/**
	 * There is no length check here, so the caller must supply at least 4 bytes from offset.
	 */
	public void ToBytes(byte[] data, int offset)
	{
		LittleEndian.writeUInt32(this.bits, data, offset);
	}

	public byte[] ToBytes()
	{
		byte[] res = new byte[TotalSize];
		ToBytes(res, 0);
		return res;
	}

	public void DebugString(DebugStringBuilder ds)
	{
		// Flags go to addIfTrue in mask order, and the raw word is added last so that bits without
		// names, such as 0x8000, still show up.
		ds.addIfTrue("LDebugMode", this.GetLDebugMode());
		ds.addIfTrue("FLashLockCmd", this.GetFLashLockCmd());
		ds.addIfTrue("NoDateEvent", this.GetNoDateEvent());
		ds.addIfTrue("FCEncryptOutput", this.GetFCEncryptOutput());
		ds.addIfTrue("FCManualMode", this.GetFCManualMode());
		ds.addIfTrue("unused1", this.Getunused1());
		ds.addIfTrue("NoMasterPWOpen", this.GetNoMasterPWOpen());
		ds.addIfTrue("NoMasterKOpen", this.GetNoMasterKOpen());
		ds.addIfTrue("FwdKCode", this.GetFwdKCode());
		ds.addIfTrue("BwdKCode", this.GetBwdKCode());
		ds.addIfTrue("RollOverPWord", this.GetRollOverPWord());
		ds.addIfTrue("ShiftAListPWord", this.GetShiftAListPWord());
		ds.addIfTrue("FCForcePWordRoll", this.GetFCForcePWordRoll());
		ds.addIfTrue("TwoSetPWords", this.GetTwoSetPWords());
		ds.addIfTrue("NoPWordDLoad", this.GetNoPWordDLoad());
		ds.addIfTrue("FCLockReseted", this.GetFCLockReseted());
		ds.addIfTrue("ConfigSet2", this.GetConfigSet2());
		ds.addIfTrue("TwoConSet", this.GetTwoConSet());
		ds.addIfTrue("FCEvtRollOver", this.GetFCEvtRollOver());
		ds.addIfTrue("FCMPWConfig", this.GetFCMPWConfig());
		ds.addUInt32("bits", this.bits);
	}

	public static void SelfTest()
	{
		TestRand rnd = new TestRand();
		FCOPModeType orig = new FCOPModeType();
		orig.fillRand(rnd);
		byte [] buf = orig.ToBytes();
		FCOPModeType after = FromBytes(buf, 0);
		orig.assertEqualFields(after);
	}

	public void fillRand(TestRand rnd)
	{
		// Randomizes the whole 32-bit word, including unnamed bits, so the SelfTest round trip
		// covers every bit position.
		bits = rnd.nextUInt32();
	}

	public void assertEqualFields(FCOPModeType after)
	{
		// Compares the whole word instead of flag by flag, so a difference in an unnamed bit also
		// fails.
		if (this.bits != after.bits)
		{
			throw new FieldNotEqualEx();
		}
	}
}
