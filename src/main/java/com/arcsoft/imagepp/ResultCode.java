package com.arcsoft.imagepp;

//错误码及返回码定义
public class ResultCode {

    /**
     * 操作成功
     */
    public static final long MOK = 0;

    /**
     * 未定义错误
     */
    public static final long MERR_UNKNOWN = 1;

    /**
     * 无效的参数
     */
    public static final long MERR_INVALID_PARAM = 2;

    /**
     * 不支持的参数或操作
     */
    public static final long MERR_UNSUPPORTED = 3;

    /**
     * 内存不足
     */
    public static final long MERR_NO_MEMORY = 4;

    /**
     * 当前状态，不适合当前操作
     */
    public static final long MERR_BAD_STATE = 5;

    /**
     * 请求被用户取消掉
     */
    public static final long MERR_USER_CANCEL = 6;

    /**
     * 已过期
     */
    public static final long MERR_EXPIRED = 7;


}
