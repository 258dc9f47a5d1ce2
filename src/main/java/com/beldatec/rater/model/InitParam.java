package com.beldatec.rater.model;

/**
 * Parameters for createRaterHandle: up to eight models given by path or buffer, plus a config bit
 * mask.
 */
public class InitParam {
    public final static int STM_RATER_QUALITY_DEFECT_MODEL = 0;

    private final static long STM_RATER_MODEL_COUNT = 8;

    /**
     * Index 0 is STM_RATER_QUALITY_DEFECT_MODEL. Both arrays hold STM_RATER_MODEL_COUNT entries.
     */
    public String[] modelsPath = new String[(int) STM_RATER_MODEL_COUNT];//模型的文件路径
    public byte[][] modelsBuffer = new byte[(int) STM_RATER_MODEL_COUNT][];//模型的缓存
    /**
     * Combine one thread value, one resize value and flags with OR, e.g. STM_RATER_FOUR_THREAD |
     * STM_RATER_RESIZE_IMG_640W = 0x34.
     */
    public long config=0x00;

    /**
     * Thread counts use bits 4-5, and four threads sets both (0x30). Resize sizes use the low four
     * bits as values 1-8. Bits 8, 9 and 10 are independent flags.
     */
    public static final long STM_RATER_DEFAULT_CONFIG = 0x00;

    /* 使用单线程执行算法*/
    public static final long STM_RATER_ONE_THREAD = 0x00;
    /* 使用双线程执行算法*/
    public static final long STM_RATER_TWO_THREAD = 0x01L << 4;
    /* 使用三线程执行算法*/
    public static final long STM_RATER_THREE_THREAD = 0x01L << 5;
    /* 使用四线程执行算法*/
    public static final long STM_RATER_FOUR_THREAD = 0x30L;
    /*selects the resize image from 224x224x3*/
    public static final long STM_RATER_RESIZE_IMG_224W = 0x01L;
    /*selects the resize image from 320x320x3*/
    public static final long STM_RATER_RESIZE_IMG_320W = 0x02L;
    /*selects the resize image from 480x480x3*/
    public static final long STM_RATER_RESIZE_IMG_480W = 0x03L;
    /*selects the resize image from 640x640x3*/
    public static final long STM_RATER_RESIZE_IMG_640W = 0x04L;
    /*selects the resize image from 720x720x3*/
    public static final long STM_RATER_RESIZE_IMG_720W = 0x05L;
    /*selects the resize image from 960x960x3*/
    public static final long STM_RATER_RESIZE_IMG_960W = 0x06L;
    /*selects the resize image from 1080x1080x3*/
    public static final long STM_RATER_RESIZE_IMG_1080W = 0x07L;
    /*selects the resize image from 1280x1280x3*/
    public static final long STM_RATER_RESIZE_IMG_1280W = 0x08L;
    /*前后景算法，绕过overlap 模型的检测结果*/
    public static final long STM_RATER_CONFIG_BYPASS_BM_ALGO = 0x01L << 9;
    /*使能连续拍照*/
    public static final long STM_RATER_ENABLE_CONTINOUS_CAPTURE = 0x01L << 8;
    /*使能当前图像数据的保存*/
    public static final long STM_RATER_CONFIG_ENABLE_DUMP_DATA = 0x01L << 10;
}
