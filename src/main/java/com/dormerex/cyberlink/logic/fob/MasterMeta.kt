/*
 * Mutable master record: the serial starts empty, and the other four fields start null.
 */
package com.dormerex.cyberlink.logic.fob

import org.json.JSONObject

class MasterMeta {
    var masterSerial = ""
    var masterPw: ByteArray? = null
    var accessIdBytes: ByteArray? = null
    var isGlobalConfig: Boolean? = null
    var serverTime: JSONObject? = null
}
