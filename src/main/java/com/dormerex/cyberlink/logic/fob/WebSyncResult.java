/*
 * Decodes a binary sync response into a JSON header and a list of typed file blobs, then answers
 * queries on both. parseResult reads a 2-byte little-endian header length and parses that many
 * UTF-8 bytes as a JSON object into SyncHeader. It then walks the rest of the array as records of
 * one type byte, a 4-byte little-endian length and the data, storing each as a SyncFile. Framing
 * and header JSON problems are recorded in mError instead of thrown, so callers check hasError
 * after parsing. Action checks and header getters read SyncHeader, which starts as an empty
 * default; file getters search mSyncFiles, which stays null until a header parses.
 */
package com.dormerex.cyberlink.logic.fob;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dormerex.cyberlib.common.Util;
import com.dormerex.cyberlink.logic.SupportLog;

import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Also receives error bodies and cookies from the HTTP layer through the IWebResult callbacks, so
 * an error can be set without any parse having run.
 */
public class WebSyncResult implements IWebResult {
	private static final String TAG = "WebSyncResult";

	/**
	 * Null means no error; parseResult sets it on framing or header failures, and either setError
	 * overload replaces it.
	 */
	private FlashLockError mError;
	/**
	 * Starts as an empty header whose action is "", so action checks return false before parsing
	 * or after a failed parse.
	 */
	private SyncHeader mHeader = new SyncHeader();
	/**
	 * Null until a header parses; getFile relies on this to tell a response with no file section
	 * from one lacking the requested type.
	 */
	private ArrayList<SyncFile> mSyncFiles;
	private List<HttpCookie> mCookies = null;

	public WebSyncResult() {
		// nothing to do here
	}

	/**
	 * Parses at once; check hasError afterwards, because failures are not thrown.
	 */
	public WebSyncResult(byte[] result) {
		parseResult(result);
	}

	@Override
	public void parseResult(byte[] result) {
		// At least the two length bytes must be present.
		if (result == null || result.length < 2) {
			mError = new FlashLockError("malformed_result", "header length too short");
			return;
		}

		// Example: bytes 0x1A 0x00 give 26, so the header JSON occupies bytes 2 to 27 and the
		// first file record starts at 28.
		int len_header = Util.uint16_from_LE(result, 0);
		// A zero length is rejected, and the whole header must fit after the two length bytes;
		// only this failure is also logged.
		if (len_header <= 0 || result.length < len_header + 2) {
			mError = new FlashLockError("malformed_result", "header length does not match response");
			SupportLog.log("Error: " + mError.getMessage());
			return;
		}

		try {
			// If parsing fails, the action is missing or null, or the server version or time is
			// null, mHeader keeps the empty default header, so action checks stay false instead of
			// failing on null.
			mHeader = new SyncHeader(new String(result, 2, len_header, StandardCharsets.UTF_8));
		} catch (JsonParseException | NullPointerException | UnsupportedOperationException | ClassCastException e) {
			mError = new FlashLockError("malformed_result", "header JSON could not be processed");
			return;
		}

		// Created only once the header has parsed, so a bad header leaves it null and getFile
		// throws.
		mSyncFiles = new ArrayList<>();

		int offset = 2 + len_header;
		// On a framing error the loop stops, but files already read stay in the list alongside the
		// recorded error.
		while (offset < result.length) {

			if (result.length < offset + 5) {
				mError = new FlashLockError("malformed_result", "file header too short");
				break;
			}

			// Java bytes are signed, so type values of 128 and up arrive negative and match none
			// of the SyncFile constants.
			int filetype = result[offset];
			offset++;
			// Example: with offset at 28, the type is byte 28, the length is bytes 29 to 32 and
			// data begins at 33; a zero length or one running past the array's end is rejected
			// below.
			long len_file = Util.uint32_from_LE(result, offset);
			offset += 4;

			// validate file length
			if (len_file <= 0 || result.length < (offset + len_file)) {
				mError = new FlashLockError("malformed_result", "file data wrong length");
				break;
			}

			// copyOfRange copies exactly len_file bytes, so each SyncFile holds its own data apart
			// from the response buffer.
			mSyncFiles.add(new SyncFile((byte) filetype, Arrays.copyOfRange(result, offset, ((int) len_file + offset))));

			// Moves to the next record's type byte; the loop ends cleanly only when this lands
			// exactly on the array's end.
			offset = (int) (offset + len_file);
		}
	}

	/**
	 * True only when an error is set and its code is exactly "io_error"; parseResult itself only
	 * records "malformed_result", so this code arrives through setError.
	 */
	public boolean hasIOError() {
		boolean retVal = false;
		if (mHeader != null && hasError()) {
			FlashLockError err = getError();
			retVal = err.getCode().equals("io_error");
		}
		return retVal;
	}

	/**
	 * Each action check compares the header's action string exactly and case-sensitively; the
	 * default header's empty action makes all of them false.
	 */
	public boolean establishedConnection() {
		return mHeader != null && mHeader.getAction().equals("CONNECTED");
	}

	public boolean needsIssue() {
		return mHeader != null && mHeader.getAction().equals("ISSUE_COMMUNICATOR");
	}

	public boolean needsFinishIssue() {
		return mHeader != null && mHeader.getAction().equals("FINISH_ISSUE_COMMUNICATOR");
	}

	public boolean needsAuthenticate() {
		return mHeader != null && mHeader.getAction().equals("AUTHENTICATE_CYBERLINK");
	}

	public boolean needsFirmwareUpdate() {
		return mHeader != null && mHeader.getAction().equals("FIRMWARE");
	}

	public boolean needsConfigure() {
		return mHeader != null && mHeader.getAction().equals("CONFIGURE");
	}

	public boolean isUpToDate() {
		return mHeader != null && mHeader.getAction().equals("UP_TO_DATE");
	}

	public byte[] getNonce() {
		return mHeader == null ? null : mHeader.getNonce();
	}

	public byte[] getCurrentAccessID() {
		return mHeader == null ? null : mHeader.getCurrentAccessID();
	}

	public byte[] getCurrentAccessCode() {
		return mHeader == null ? null : mHeader.getCurrentAccessCode();
	}

	public byte[] getServerAccessID() {
		return mHeader == null ? null : mHeader.getServerAccessID();
	}

	public byte[] getServerAccessCode() {
		return mHeader == null ? null : mHeader.getServerAccessCode();
	}

	/**
	 * Falls back to "", matching the header, which also uses "" when the "server_version" key is
	 * absent.
	 */
	public String getServerVersion() {
		return mHeader != null ? mHeader.getServerVersion() : "";
	}

	/**
	 * Firmware getters return the first file of the given type or null if none, and throw when no
	 * file section was parsed.
	 */
	public byte[] getEncoderFWFile() {
		return getFile(SyncFile.ENCODER_FIRMWARE);
	}

	public byte[] getFobFW() {
		return getFile(SyncFile.FOB_FIRMWARE);
	}

	public byte[] getLockFW() {
		return getFile(SyncFile.LOCK_FIRMWARE);
	}

	public byte[] getBoxFw() {
		return getFile(SyncFile.BOX_FIRMWARE);
	}

	public byte[] getKnobFW() {
		return getFile(SyncFile.KNOB_FIRMWARE);
	}

	/**
	 * Searches in response order, so with duplicate types the earliest file wins. Throws
	 * RuntimeException when mSyncFiles is null, i.e. after the default constructor or a header
	 * failure, and returns null when files exist but none has the type.
	 */
	public byte[] getFile(int fileType) {
		if (mSyncFiles == null)
			throw new RuntimeException("no files found in response");
		byte[] retVal = null;
		for (SyncFile f : mSyncFiles) {
			if (f.getFileType() == fileType) {
				if (f.getFile() == null)
					throw new RuntimeException("empty file in response");
				retVal = f.getFile();
				break;
			}
		}
		return retVal;
	}

	/**
	 * Collects the type of each file whose type is 2, 4, 5, 6, 7, 8 or 9, in response order with
	 * duplicates kept; gives an empty list when no files were parsed.
	 */
	public ArrayList<Integer> getConfigFileTypesFound() {
		ArrayList<Integer> retList = new ArrayList<>();
		if (mSyncFiles != null) {
			for (SyncFile f : mSyncFiles) {
				switch (f.getFileType()) {
					case SyncFile.HOLIDAYS:
					case SyncFile.INVS:
					case SyncFile.SCHEDULES:
					case SyncFile.ACCESSLIST:
					case SyncFile.LOSTFOBS:
					case SyncFile.MANUALFOBS:
					case SyncFile.FLASHCODES:
						//add the items that have been configured
						retList.add(f.getFileType());
				}
			}
		}
		return retList;
	}

	/**
	 * Unlike the checks above, these two use mHeader directly; setAction changes what later action
	 * checks report.
	 */
	public String getAction() {
		return mHeader.getAction();
	}

	public void setAction(String action) {
		mHeader.setAction(action);
	}

	public JsonObject getServerTime() {
		return mHeader == null ? null : mHeader.getServerTime();
	}

	/**
	 * TZ, DST and DST-reversed come from the header's "tz", "dst" and "dst_reversed" keys and are
	 * null when those are missing or JSON null.
	 */
	public Integer getTZ() {
		return mHeader == null ? null : mHeader.getTZ();
	}

	public Integer getDST() {
		return mHeader == null ? null : mHeader.getDST();
	}

	public Boolean getDSTReversed() {
		return mHeader == null ? null : mHeader.getDSTReversed();
	}

	//=========================== Response Callback Methods ========================//

	@Override
	public List<HttpCookie> getCookies() {
		return mCookies;
	}

	@Override
	public void setCookies(List<HttpCookie> mCookies) {
		// Stores the caller's list reference as given; getCookies returns null until this is
		// called.
		this.mCookies = mCookies;
	}

	@Override
	public void setError(FlashLockError error) {
		mError = error;
	}

	@Override
	public void setError(String string) {
		// A fresh error is stored before parsing, so hasError is true even when the body cannot be
		// read.
		mError = new FlashLockError();
		try {
			// Expects a JSON object with string "code" and "message"; a missing key, a JSON null
			// value or malformed JSON lands in the catch, which records "flashlock_json_error"
			// with the exception's message.
			JsonObject errorJSON = new Gson().fromJson(string, JsonObject.class);
			mError.setCode(errorJSON.get("code").getAsString());
			mError.setMessage(errorJSON.get("message").getAsString());
		} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
			mError.setCode("flashlock_json_error");
			mError.setMessage(e.getMessage());
		}
	}

	@Override
	public FlashLockError getError() {
		return mError;
	}

	@Override
	public boolean hasError() {
		return mError != null;
	}

	@Override
	public String getErrorCode() {
		// Both text getters return "" rather than null when no error is set.
		return mError == null ? "" : mError.getCode();
	}

	@Override
	public String getErrorMessage() {
		return mError == null ? "" : mError.getMessage();
	}

	//===================================== Header ================================//

	public String getSerial() {
		return mHeader == null ? null : mHeader.getSerial();
	}

	public Long getConfigID() {
		return mHeader == null ? null : mHeader.getConfigID();
	}

	public Boolean getFlashAccessBeep() {
		return mHeader == null ? null : mHeader.getFlashAccessBeep();
	}

	public Boolean getWantReset() {
		return mHeader == null ? null : mHeader.getWantReset();
	}

	public Boolean getDelete() {
		return mHeader == null ? null : mHeader.getDelete();
	}

	/**
	 * Unlike the Boolean getters, this collapses a missing or null "known_fob" to false instead of
	 * null.
	 */
	public boolean getKnownFob() {
		return mHeader != null && mHeader.getKnownFob();
	}

	public String getExpires() {
		return mHeader.getExpires();
	}

	public String getOwner() {
		return mHeader.getOwner();
	}

	public String getName() {
		return mHeader.getName();
	}

	public String getLastBatteryChange() {
		return mHeader.getLastBatteryChange();
	}

	public long getLastBatteryChangeTimestamp() {
		return mHeader.getLastBatteryChangeTimestamp();
	}

	public String getDateAdded() {
		return mHeader.getDateAdded();
	}

	public long getDateAddedTimestamp() {
		return mHeader.getDateAddedTimestamp();
	}

	public ArrayList<Long> getGroupIDs() {
		return mHeader == null ? null : mHeader.getGroupIDs();
	}

	public String getPhoto() {
		return mHeader.getPhoto();
	}

	/**
	 * Action, server version and server time are read once in the constructor; every other field
	 * is looked up on each call, and a missing or JSON null key is logged and turned into a
	 * fallback value.
	 */
	private static class SyncHeader {
		private String mAction;
		private final JsonObject mHeader;
		private String mServerVersion;
		private final JsonObject mServerTime;

		/**
		 * Default used before parsing or after a failed parse: empty strings and an empty object
		 * rather than nulls, so callers of getAction and getServerVersion get "" instead of null.
		 */
		SyncHeader() {
			mHeader = new JsonObject();
			mAction = "";
			mServerVersion = "";
			mServerTime = new JsonObject();
		}

		/**
		 * A missing or null "action" key makes the constructor fail, as does a null
		 * "server_version" or "server_time". "server_version" is optional and defaults to "".
		 */
		SyncHeader(String json) throws JsonParseException {
			SupportLog.log("header: " + json);
			mHeader = new Gson().fromJson(json, JsonObject.class);
			mAction = mHeader.get("action").getAsString();
			mServerVersion = mHeader.has("server_version") ? mHeader.get("server_version").getAsString() : "";
			// An absent "server_time" key gives null here without failing, since getAsJsonObject
			// only casts the stored member; an explicit JSON null throws instead.
			mServerTime = mHeader.getAsJsonObject("server_time");
		}

		String getAction() {
			return mAction;
		}

		/**
		 * Only mAction changes; the parsed JSON still holds the server's original action.
		 */
		void setAction(String action) {
			mAction = action;
		}

		String getServerVersion() {
			return mServerVersion;
		}

		JsonObject getServerTime() {
			return mServerTime;
		}

		/**
		 * A missing key makes get return null and a JSON null makes getAsInt throw; either is
		 * logged and yields null, and the Integer, Long and Boolean getters below follow this
		 * pattern.
		 */
		Integer getTZ() {
			Integer ret = null;
			try {
				if (mHeader != null)
					ret = mHeader.get("tz").getAsInt();
			} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
				SupportLog.log("SyncHeader::getTZ: " + e.getMessage());
			}
			return ret;
		}

		Integer getDST() {
			Integer ret = null;
			try {
				if (mHeader != null)
					ret = mHeader.get("dst").getAsInt();
			} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
				SupportLog.log("SyncHeader::getDST: " + e.getMessage());
			}
			return ret;
		}

		Boolean getDSTReversed() {
			Boolean ret = null;
			try {
				if (mHeader != null)
					ret = mHeader.get("dst_reversed").getAsBoolean();
			} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
				SupportLog.log("SyncHeader::getDSTReversed: " + e.getMessage());
			}
			return ret;
		}

		String getSerial() {
			String ret = null;
			try {
				if (mHeader != null)
					ret = mHeader.get("serial").getAsString();
			} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
				SupportLog.log("SyncHeader::getSerial: " + e.getMessage());
			}
			return ret;
		}

		Long getConfigID() {
			Long ret = null;
			try {
				if (mHeader != null)
					ret = mHeader.get("config_id").getAsLong();
			} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
				SupportLog.log("SyncHeader::getConfigID: " + e.getMessage());
			}
			return ret;
		}

		Boolean getFlashAccessBeep() {
			Boolean ret = null;
			try {
				if (mHeader != null)
					ret = mHeader.get("flash_access_beep").getAsBoolean();
			} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
				SupportLog.log("SyncHeader::getFlashAccessBeep: " + e.getMessage());
			}
			return ret;
		}

		Boolean getWantReset() {
			Boolean ret = null;
			try {
				if (mHeader != null)
					ret = mHeader.get("want_reset").getAsBoolean();
			} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
				SupportLog.log("SyncHeader::getWantReset: " + e.getMessage());
			}
			return ret;
		}

		Boolean getDelete() {
			Boolean ret = null;
			try {
				if (mHeader != null)
					ret = mHeader.get("deleted").getAsBoolean();
			} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
				SupportLog.log("SyncHeader::getDelete: " + e.getMessage());
			}
			return ret;
		}

		/**
		 * Example: [12, 40] gives [12, 40, 0, 0, 0, 0, 0, 0], and entries past the eighth are
		 * dropped. A missing "group_ids" key leaves arr null, so size throws and the result is
		 * null rather than a partial list.
		 */
		ArrayList<Long> getGroupIDs() {
			ArrayList<Long> ret = new ArrayList<>();
			try {
				if (mHeader != null) {
					JsonArray arr = mHeader.getAsJsonArray("group_ids");
					// always 8 entries, padded with 0
					for (int i = 0; i < 8; i++) {
						long id = 0;
						if(i < arr.size())
							id = arr.get(i).getAsLong();
						ret.add(id);
					}
				}
			} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
				SupportLog.log("SyncHeader::getGroupIDs: " + e.getMessage());
				ret = null;
			}
			return ret;
		}

		byte[] getNonce() {
			byte[] retVal = null;
			if(mHeader == null)
				SupportLog.log("SyncHeader::getNonce: no header...");
			else {
				try {
					String nonce_hex = mHeader.get("nonce").getAsString();
					// The pattern needs one or more hex digits and nothing else, so a "0x" prefix
					// or whitespace is logged and gives null.
					if (nonce_hex.matches("^[a-fA-F0-9]+$"))
						retVal = Util.parseHex(nonce_hex);
					else
						SupportLog.log("SyncHeader::getNonce: server responded with invalid hex '" + nonce_hex + "'");
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException | PatternSyntaxException e) {
					SupportLog.log("SyncHeader::getNonce: " + e.getMessage());
				}
			}
			return retVal;
		}

		byte[] getCurrentAccessID() {
			byte[] retVal = null;
			if(mHeader == null)
				SupportLog.log("SyncHeader::getCurrentAccessID: no header...");
			else {
				try {
					String access_id_s = mHeader.get("current_access_id").getAsString();
					// Uses the basic Base64 alphabet, not the URL-safe one; the three access
					// getters below decode the same way, and a missing or null key gives null.
					retVal = Base64.getDecoder().decode(access_id_s);
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException | PatternSyntaxException e) {
					SupportLog.log("SyncHeader::getCurrentAccessID: " + e.getMessage());
				}
			}
			return retVal;
		}

		byte[] getCurrentAccessCode() {
			byte[] retVal = null;
			if(mHeader == null)
				SupportLog.log("SyncHeader::getCurrentAccessCode: no header...");
			else {
				try {
					String access_code_s = mHeader.get("current_access_code").getAsString();
					retVal = Base64.getDecoder().decode(access_code_s);
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException | PatternSyntaxException e) {
					SupportLog.log("SyncHeader::getCurrentAccessCode: " + e.getMessage());
				}
			}
			return retVal;
		}

		byte[] getServerAccessID() {
			byte[] retVal = null;
			if(mHeader == null)
				SupportLog.log("SyncHeader::getServerAccessID: no header...");
			else {
				try {
					String access_id_s = mHeader.get("server_access_id").getAsString();
					retVal = Base64.getDecoder().decode(access_id_s);
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException | PatternSyntaxException e) {
					SupportLog.log("SyncHeader::getServerAccessID: " + e.getMessage());
				}
			}
			return retVal;
		}

		byte[] getServerAccessCode() {
			byte[] retVal = null;
			if(mHeader == null)
				SupportLog.log("SyncHeader::getServerAccessCode: no header...");
			else {
				try {
					String access_code_s = mHeader.get("server_access_code").getAsString();
					retVal = Base64.getDecoder().decode(access_code_s);
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException | PatternSyntaxException e) {
					SupportLog.log("SyncHeader::getServerAccessCode: " + e.getMessage());
				}
			}
			return retVal;
		}

		boolean getKnownFob() {
			boolean retVal = false;
			if(mHeader == null)
				SupportLog.log("SyncHeader::getKnownFob: no header...");
			else {
				try {
					retVal = mHeader.get("known_fob").getAsBoolean();
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
					SupportLog.log("SyncHeader::getKnownFob: " + e.getMessage());
				}
			}
			return retVal;
		}

		String getExpires() {
			String expires = null;
			if(mHeader == null)
				SupportLog.log("SyncHeader::getExpires: no header...");
			else {
				try {
					expires = mHeader.get("expires").getAsString();
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
					SupportLog.log("SyncHeader::getExpires: " + e.getMessage());
				}
			}
			return expires;
		}

		String getOwner() {
			String owner = null;
			if(mHeader == null)
				SupportLog.log("SyncHeader::getOwner: no header...");
			else {
				try {
					// The owner is read from the "person_name" key.
					owner = mHeader.get("person_name").getAsString();
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
					SupportLog.log("SyncHeader::getOwner: " + e.getMessage());
				}
			}
			return owner;
		}

		String getName() {
			String name = null;
			if(mHeader == null)
				SupportLog.log("SyncHeader::getName: no header...");
			else {
				try {
					name = mHeader.get("name").getAsString();
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
					SupportLog.log("SyncHeader::getName: " + e.getMessage());
				}
			}
			return name;
		}

		String getDateAdded() {
			// Date strings default to "" and the timestamps below to -1, while the other string
			// getters default to null.
			String retVal = "";
			if (mHeader == null)
				SupportLog.log("SyncHeader::getDateAdded: no header...");
			else {
				try {
					retVal = mHeader.get("date_added").getAsString();
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
					SupportLog.log("SyncHeader::getDateAdded: " + e.getMessage());
				}
			}
			return retVal;
		}

		long getDateAddedTimestamp() {
			long retVal = -1L;
			if (mHeader == null)
				SupportLog.log("SyncHeader::getDateAddedTimestamp: no header...");
			else {
				try {
					retVal = mHeader.get("date_added_ts").getAsLong();
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
					SupportLog.log("SyncHeader::getDateAddedTimestamp: " + e.getMessage());
				}
			}
			return retVal;
		}

		String getLastBatteryChange() {
			String retVal = "";
			if (mHeader == null)
				SupportLog.log("SyncHeader::getLastBatteryChange: no header...");
			else {
				try {
					retVal = mHeader.get("last_battery_change").getAsString();
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
					SupportLog.log("SyncHeader::getLastBatteryChange: " + e.getMessage());
				}
			}
			return retVal;
		}

		long getLastBatteryChangeTimestamp() {
			long retVal = -1L;
			if (mHeader == null)
				SupportLog.log("SyncHeader::getLastBatteryChangeTimestamp: no header...");
			else {
				try {
					retVal = mHeader.get("last_battery_change_ts").getAsLong();
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
					SupportLog.log("SyncHeader::getLastBatteryChangeTimestamp: " + e.getMessage());
				}
			}
			return retVal;
		}

		String getPhoto() {
			String base64Image = null;
			if (mHeader == null)
				SupportLog.log("SyncHeader::getPhoto: no header...");
			else {
				try {
					// The has check returns null quietly for an absent photo; only a present JSON
					// null value reaches the catch and is logged.
					if(mHeader.has("photo")) {
						base64Image = mHeader.get("photo").getAsString();
					}
				} catch (JsonParseException | NullPointerException | UnsupportedOperationException | PatternSyntaxException e) {
					SupportLog.log("SyncHeader::getPhoto: " + e.getMessage());
				}
			}
			return base64Image;
		}
	}

	/**
	 * Keeps the type as the raw byte and widens it to int on read, so a negative type byte stays
	 * negative when compared.
	 */
	private static class SyncFile {
		/**
		 * Firmware and config types share numbers: 2 is both KNOB_FIRMWARE and FLASHCODES, 4 both
		 * LOCK_FIRMWARE and HOLIDAYS, 5 both BOX_FIRMWARE and SCHEDULES. The type byte alone does
		 * not say which is meant; the getter a caller uses decides the reading, and
		 * getConfigFileTypesFound lists types 2, 4 and 5 too.
		 */
		final static int ENCODER_FIRMWARE = 1;
		final static int KNOB_FIRMWARE = 2;
		final static int FOB_FIRMWARE = 3;
		final static int LOCK_FIRMWARE = 4;

		final static int HOLIDAYS = 4;
		final static int SCHEDULES = 5;
		final static int INVS = 6;
		final static int ACCESSLIST = 7;
		final static int LOSTFOBS = 8;
		final static int MANUALFOBS = 9;
		final static int FLASHCODES = 2;

		final static int BOX_FIRMWARE = 5;

		private final byte mFileType;
		private final byte[] mFile;

		SyncFile(byte filetype, byte[] file) {
			mFileType = filetype;
			mFile = file;
		}

		int getFileType() {
			return mFileType;
		}

		public byte[] getFile() {
			return mFile;
		}
	}
}
