/*
 * Holds one flash command reply: the command, status, confirmation progress, address and data
 * payload, with a one-line text summary.
 */
package com.dormerex.cyberlink.logic;

import java.util.Arrays;

public class FlashCmdResponse {
	
	/** フラッシュコマンド */
	public int cmd;

	/** コマンド実行結果 */
	public int status;
	
	/** コマンド確認応答時のパック処理残り */
	public int confirmStatus;
	
	/** フラッシュでのアドレス */
	public int addr;
	
	public byte[] payload;
	
	public String summarize() {
		return "Cmd 0x"+cmd+" Sta 0x"+status+" Addr "+addr+" DBytes "
				+ Arrays.toString(payload);
	}

}
