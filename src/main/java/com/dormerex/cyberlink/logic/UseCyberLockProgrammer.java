package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.R;
import com.dormerex.cyberlink.logic.gen1lock.gen1lock;
import com.dormerex.cyberlink.logic.gen2lock.ConfigPlan;
import com.dormerex.cyberlink.logic.gen2lock.Constants;
import com.dormerex.cyberlink.logic.gen2lock.FlashCmd;
import com.dormerex.cyberlink.logic.gen2lock.PublicInfo;
import com.dormerex.cyberlink.logic.generated.FCLockConTen;
import com.dormerex.cyberlink.logic.generated.FCLockConType;
import com.dormerex.cyberlink.logic.generated.FCLockStatusType;

/**
 * Brings the USB lock programmer's firmware up to date and syncs the lock held to it.
 */
public class UseCyberLockProgrammer
{
	private final WorkerContext w;
	private final CyberLockProgrammer2 clp2;
	private final KeyValuePrefs prefs;

	public UseCyberLockProgrammer(WorkerContext w, CyberLockProgrammer2 clp2, KeyValuePrefs prefs)
	{
		this.w = w;
		this.clp2 = clp2;
		this.prefs = prefs;
	}

	/**
	 * Loads the server's programmer firmware when the programmer's version differs from the one
	 * the server properties name.
	 */
	public void checkProgrammerFirmware()
	{
		CellnodeWebService cnws = ProgramScriptableKey.connectToWebServices(w, prefs).cnws;
		int[] ver = cnws.getServerProperties().lockProgrammerVer;
		if (clp2.getDeviceId().compareFWVer(ver[0], ver[1]) != 0)
		{
			w.getCoordinator().wrkProgress(I18N._T(R.string.sending_firmware));
			clp2.sendFirmware(w.getCoordinator(), cnws.getLockProgrammerFirmware(), w, clp2);
		}
	}

	/**
	 * Uploads the lock's status and events and writes the configuration the server gives.
	 * Returns the number of new events downloaded.
	 */
	public int processLock(LockCmdResponse cmd) throws gen1lock.MalformedLockStatus
	{
		CellnodeWebService cnws = ProgramScriptableKey.connectToWebServices(w, prefs).cnws;
		w.getCoordinator().wrkProgress(I18N._T(R.string.processing_lock_download));
		String programmer = clp2.getDeviceId().ToShortId('P');
		if (cmd.lockID.isGen2LockPID())
			return processGen2Lock(cnws, programmer);

		String lockSerial = cmd.lockID.ToShortId('L');
		gen1lock.Gen1LockComm comm = new gen1lock.Gen1LockComm(clp2, clp2.getDeviceId());
		Gen1LockConfig cfg = new Gen1LockConfig(cnws.getLockConfig(programmer, Util.bytes2hex(cmd.lockID.getEight()), lockSerial, null, false));
		cnws.saveLockStatus(comm.readCyberLockStatus(cfg.getCurrentPw()).raw);
		// The records end with the last-lock-event record, which is not an event.
		byte[] events = comm.readCyberLock(cfg.getCurrentPw(), w.getCoordinator()).payload;
		cnws.saveKeyEvents(lockSerial, events, null);
		if (cfg.hasConfig() && !comm.configCyberLock(cfg.getCurrentPw(), cfg.getConf()).wasConfigured())
			throw new LockCmdEx(I18N._T(R.string.failed_to_communicate_with_lock));
		return events.length / CyberLockProgrammer2.cCLEventSize - 1;
	}

	/**
	 * Reads the lock's public information and runs the config plan the server makes for it.
	 */
	private int processGen2Lock(CellnodeWebService cnws, String programmer)
	{
		PublicInfo info = new PublicInfo();
		info.raw = gen2Cmd("ReadLockStatus", Constants.Cmd.cFLCReadLockStatus, Constants.CmdStatus.cReadConfig_Sta, null, FCLockConType.TotalSize + FCLockStatusType.TotalSize);
		info.config = new PublicInfo.CurrentLockConfig(FCLockConType.FromBytes(info.raw, 0));
		info.status = new PublicInfo.LockStatus(FCLockStatusType.FromBytes(info.raw, FCLockConType.TotalSize));
		int count = 0;
		for (ConfigPlan.PlanStep step : ConfigPlan.fromEncryptedJson(cnws.getGen2LockConfigPlan(info, null)).steps)
		{
			switch (step.type)
			{
				case MasterUnlock:
					gen2Cmd("MasterUnlock", Constants.Cmd.cFLCAccessLock, Constants.CmdStatus.cVerifiyMPW_Acc, step.password, 0);
					break;
				case DownloadEventsClassic:
				case DownloadEventsEnhanced:
				{
					byte[] events = new byte[info.getEventStats().count * Constants.BytesPerEvent];
					for (int at = 0; at < events.length; at += FlashCmd.MaxPayload)
					{
						FlashCmd read = new FlashCmd("ReadLockEvents", Constants.Cmd.cFLCReadLockEvtFile, Constants.CmdStatus.None);
						read.Addr = at;
						read.ReadCount = Math.min(FlashCmd.MaxPayload, events.length - at);
						System.arraycopy(clp2.SendCommandToGen2Lock(read, read.ReadCount).Payload, 0, events, at, read.ReadCount);
					}
					cnws.saveGen2LockEvents(events, programmer, info);
					count += events.length / Constants.BytesPerEvent;
					break;
				}
				case EraseEvents:
					gen2Cmd("EraseEvents", Constants.Cmd.cFLCConfigLock, Constants.CmdStatus.cRemoveEvent_Cfg, null, 0);
					break;
				case EnhancedConfig:
					enhancedConfig(step.enhancedConfig, info);
					break;
			}
		}
		cnws.finishGen2LockConfig(info);
		return count;
	}

	/**
	 * Sends the password file (with the group ids), key mode and open delay where the lock's
	 * differ, then the op mode and config id.
	 */
	private void enhancedConfig(ConfigPlan.EnhancedConfig ec, PublicInfo info)
	{
		if (ec.needsPasswordUpdate(info.config))
			gen2Cmd("SendPasswordFile", Constants.Cmd.cFLCSendLockFLFile, Constants.CmdStatus.None, ec.passwordFile, 0);
		if (ec.needsModeDelayUpdate(info.config))
		{
			// The 10 bytes from LBitVar1 (offset 104 of the lock config) to AccDelay.
			FCLockConTen ten = FCLockConTen.FromBytes(info.raw, 104);
			ten.KeyMode = ec.keyMode;
			ten.AccDelay = ec.openDelay;
			ten.LBitVar1 = ec.MKDS ? ten.LBitVar1 | 0x80 : ten.LBitVar1 & 0x7F;
			ten.LBitVar2 = ec.MKDS ? ten.LBitVar2 | 0x80 : ten.LBitVar2 & 0x7F;
			gen2Cmd("SetLockCon", Constants.Cmd.cFLCConfigLock, Constants.CmdStatus.cSetFCLockCon_Cfg, ten.ToBytes(), 0);
		}
		byte[] opMode = new byte[8];
		Util.uint32_to_LE((int) ec.opModeSet, opMode, 0);
		Util.uint32_to_LE((int) ec.opModeClear, opMode, 4);
		gen2Cmd("SetOpMode", Constants.Cmd.cFLCConfigLock, Constants.CmdStatus.cSetOPMode_Cfg, opMode, 0);
		byte[] configID = new byte[4];
		Util.uint32_to_LE((int) ec.configID, configID, 0);
		gen2Cmd("SetConfigID", Constants.Cmd.cFLCConfigLock, Constants.CmdStatus.cSetConfigID_Cfg, configID, 0);
	}

	private byte[] gen2Cmd(String name, Constants.Cmd cmd, Constants.CmdStatus status, byte[] payload, int minResponseSize)
	{
		FlashCmd fcmd = new FlashCmd(name, cmd, status);
		fcmd.Payload = payload;
		return clp2.SendCommandToGen2Lock(fcmd, minResponseSize).Payload;
	}
}
