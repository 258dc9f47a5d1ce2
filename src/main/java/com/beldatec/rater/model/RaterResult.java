/*
 * Holds one detection's score and status; resultCode starts as E_FAIL, and toString prints the
 * score only when the code is OK.
 */
package com.beldatec.rater.model;

public class RaterResult {
    public float qualityScore=0;

    public ResultCode resultCode = ResultCode.STM_RATER_E_FAIL;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("resultCode:" + (resultCode == null ? "null" : resultCode.getValue()) + "\n");
        if (resultCode == ResultCode.STM_RATER_OK) {
            sb.append("score:" + qualityScore + "\n");
        }
        return sb.toString();
    }
}
