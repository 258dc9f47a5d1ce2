package com.taltato.cardtransform.info

import android.os.Bundle

import com.taltato.cardtransform.type.InfoType

import org.json.JSONObject

/**
 * A PendingIntent for the host to fire. intentType 0 is an activity (as for the card provider's
 * "getPendingIntent"). With createByClient the host asks the card's provider to create it, so it
 * carries the card app's identity; otherwise the host creates it itself.
 */
class PendingIntentInfo private constructor(
    intentType: Int,
    requestCode: Int,
    intentInfo: IntentInfo,
    flags: Int,
    options: Bundle?,
    needUnlock: Boolean,
    createByClient: Boolean
) : AbsJsonInfo() {

    init {
        jsonInfo.put("item_type", InfoType.TYPE_PENDING_INTENT)
        jsonInfo.put("intentType", intentType)
        jsonInfo.put("requestCode", requestCode)
        jsonInfo.put("intent", intentInfo)
        jsonInfo.put("flags", flags)
        options?.let { bundle ->
            val json = JSONObject()
            bundle.keySet().forEach { json.put(it, bundle.get(it)?.toString()) }
            jsonInfo.put("bundle", json)
        }
        jsonInfo.put("needUnlock", needUnlock)
        jsonInfo.put("createByClient", createByClient)
    }

    companion object {
        fun getActivity(
            requestCode: Int,
            intentInfo: IntentInfo,
            flags: Int,
            options: Bundle?,
            needUnlock: Boolean,
            createByClient: Boolean
        ): PendingIntentInfo {
            return PendingIntentInfo(0, requestCode, intentInfo, flags, options, needUnlock, createByClient)
        }
    }
}
