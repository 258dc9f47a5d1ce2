package com.beldatec.rater.model;

/**
 * Mirrors the native status codes: 0 for success, negative values from -10000 down for errors.
 */
public enum ResultCode {
    /*
     * Successful */
    STM_RATER_OK                            (0),
    /* Fail to support*/
    STM_RATER_E_UNSUPPORTED                 ((int)-10000),
    /* Fail for an unspecified reason*/
    STM_RATER_E_FAIL                        ((int)-10001),
    /* One or more arguments are invalid*/
    STM_RATER_E_PARAM                       ((int)-10002),
    /* License is invalid*/
    STM_RATER_E_LICENSE                     ((int)-10003),
    /* Invalid handle*/
    STM_RATER_E_HANDLE                      ((int)-10004),
    /* model name is invalid*/
    STM_RATER_E_PARAM_INCOMPAT              ((int)-10005);

    private int value;
    private ResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over all constants. Any code without a constant returns null rather than
     * throwing, so callers can receive null.
     */
    public static ResultCode valueOf(int libRet) {
        for (ResultCode code:ResultCode.values()){
            if (libRet == code.getValue()){
                return code;
            }
        }
        return null;
    }
}
