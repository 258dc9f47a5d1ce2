package com.taltato.cardtransform.info

import com.taltato.cardtransform.type.InfoType

/**
 * When the host calls the card back on its own (view resumed, period refresh). The host answers
 * each callback set here with "actionRefresh" and the matching "callback_method".
 */
class ScheduleInfo : AbsJsonInfo() {

    init {
        jsonInfo.put("item_type", InfoType.TYPE_UPDATE_SCHEDULE)
    }

    /**
     * Asks for "onHostViewResumed" each time the host shows the card again.
     */
    fun configViewResumeCallback() {
        jsonInfo.put("onHostViewResumed", true)
    }
}
