package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.R;
import com.dormerex.cyberlink.WorkerThread;
import com.dormerex.cyberlink.logic.fob.FobWebService;
import com.dormerex.cyberlink.logic.gen1lock.gen1lock;
import com.dormerex.cyberlink.logic.gen2lock.ConfigPlan;
import com.dormerex.cyberlink.logic.gen2lock.Constants;
import com.dormerex.cyberlink.logic.gen2lock.FlashCmd;
import com.dormerex.cyberlink.logic.gen2lock.PublicInfo;
import com.dormerex.cyberlink.logic.generated.FCLockConTen;
import com.dormerex.cyberlink.logic.generated.FCLockConType;
import com.dormerex.cyberlink.logic.generated.FCLockStatusType;

import java.util.Arrays;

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
			return processGen2Lock(cnws, programmer, cmd.lockID);

		gen1lock.Gen1LockComm comm = new gen1lock.Gen1LockComm(clp2, clp2.getDeviceId());
		Gen1LockConfig cfg = getLockConfig(cnws, programmer, cmd.lockID, false);
		cnws.saveLockStatus(comm.readCyberLockStatus(cfg.getCurrentPw()).raw);
		// The records end with the last-lock-event record, which is not an event.
		byte[] events = comm.readCyberLock(cfg.getCurrentPw(), w.getCoordinator()).payload;
		cnws.saveKeyEvents(cmd.lockID.ToShortId('L'), events, null);
		configClassic(comm, cfg);
		return events.length / CyberLockProgrammer2.cCLEventSize - 1;
	}

	/**
	 * The lock's classic configuration from the server (the reset one when asked for), with the
	 * login number, which adds a lock the server does not know yet.
	 */
	private Gen1LockConfig getLockConfig(CellnodeWebService cnws, String programmer, DormerexLongId lockID, boolean wantResetConfig)
	{
		return new Gen1LockConfig(cnws.getLockConfig(programmer, Util.bytes2hex(lockID.getEight()), lockID.ToShortId('L'), WorkerThread.loginNumber, wantResetConfig));
	}

	private void configClassic(gen1lock.Gen1LockComm comm, Gen1LockConfig cfg)
	{
		if (cfg.hasConfig() && !comm.configCyberLock(cfg.getCurrentPw(), cfg.getConf()).wasConfigured())
			throw new LockCmdEx(I18N._T(R.string.failed_to_communicate_with_lock));
	}

	/**
	 * Reads the lock's public information and runs the config plan the server makes for it; a
	 * plan that starts over, or asks for the login number, is followed by a new one.
	 */
	private int processGen2Lock(CellnodeWebService cnws, String programmer, DormerexLongId lockID)
	{
		PublicInfo info = readPublicInfo(lockID);
		int count = 0;
		ConfigPlan plan = ConfigPlan.fromEncryptedJson(cnws.getGen2LockConfigPlan(info, WorkerThread.loginNumber));
		plan.logSteps();
		for (ConfigPlan.PlanStep step : plan.steps)
		{
			switch (step.type)
			{
				case LoadFirmware:
				{
					// The boot file in chunks, the offset's low 16 bits in Addr and the rest in Status.
					byte[] kcg = step.getLockFirmwareKCG();
					for (int at = 0; at < kcg.length; at += FlashCmd.MaxPayload)
					{
						FlashCmd send = new FlashCmd("SendLockBootFile", Constants.Cmd.cFLCSendLockBFile, Constants.CmdStatus.None);
						send.Addr = at & 0xFFFF;
						send.Status = at >> 16;
						send.Payload = Arrays.copyOfRange(kcg, at, Math.min(kcg.length, at + FlashCmd.MaxPayload));
						clp2.SendCommandToGen2Lock(send, 0);
					}
					info = readPublicInfo(lockID);
					break;
				}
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
				case ClearToDefaults:
					gen2Cmd("FormatSystem", Constants.Cmd.cFLCConfigLock, Constants.CmdStatus.cFormatSystem_Cfg, null, 0);
					break;
				case ClassicConfig:
				case ClassicReset:
					configClassic(new gen1lock.Gen1LockComm(clp2, clp2.getDeviceId()), getLockConfig(cnws, programmer, lockID, step.type == ConfigPlan.StepType.ClassicReset));
					break;
				case EnhancedConfig:
					enhancedConfig(step.enhancedConfig, info);
					break;
				case ShowError:
					throw new ShowErrorEx(step.message);
				case PromptLoginNumber:
					// As for a fob: why the last number was refused, above the request.
					WorkerThread.loginNumber = FobWebService.promptForAdminNumber(w, step.promptError);
				// The next plan request carries the number.
				case StartOver:
					return count + processGen2Lock(cnws, programmer, lockID);
			}
		}
		cnws.finishGen2LockConfig(info);
		return count;
	}

	/**
	 * The lock's public information, checked to be from the lock at the programmer.
	 */
	private PublicInfo readPublicInfo(DormerexLongId lockID)
	{
		PublicInfo info = new PublicInfo();
		info.raw = gen2Cmd("ReadLockStatus", Constants.Cmd.cFLCReadLockStatus, Constants.CmdStatus.cReadConfig_Sta, null, FCLockConType.TotalSize + FCLockStatusType.TotalSize);
		info.config = new PublicInfo.CurrentLockConfig(FCLockConType.FromBytes(info.raw, 0));
		info.status = new PublicInfo.LockStatus(FCLockStatusType.FromBytes(info.raw, FCLockConType.TotalSize));
		info.config.verifySerial(lockID);
		return info;
	}

	/**
	 * Sends the password file (with the group ids), lost-keys file, key mode and open delay, and
	 * encryption mode where the lock's differ, the new master password where the plan has one,
	 * then the op mode and config id.
	 */
	private void enhancedConfig(ConfigPlan.EnhancedConfig ec, PublicInfo info)
	{
		if (ec.needsPasswordUpdate(info.config))
			gen2Cmd("SendPasswordFile", Constants.Cmd.cFLCSendLockFLFile, Constants.CmdStatus.None, ec.passwordFile, 0);
		if (ec.needsLostKeysUpdate(info.config))
		{
			FlashCmd lost = new FlashCmd("SendLostKeysFile", Constants.Cmd.cFLCSendLockFLFile.value, Constants.FlashLockFileTypes.cFLFLostFobIDs.value);
			lost.Payload = ec.lostKeysFile;
			clp2.SendCommandToGen2Lock(lost, 0);
		}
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
		if (ec.encryptionMode != info.config.lcon.EncMode)
		{
			byte[] mode = new byte[2];
			Util.uint16_to_LE(ec.encryptionMode, mode, 0);
			gen2Cmd("SetEncryptMode", Constants.Cmd.cFLCConfigLock, Constants.CmdStatus.cSetEncryptMode_Cfg, mode, 0);
		}
		if (ec.newMasterPassword != null)
			gen2Cmd("ReplaceMasterPassword", Constants.Cmd.cFLCConfigLock, Constants.CmdStatus.cRepacePWord_Cfg, ec.newMasterPassword, 0);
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
