package com.taltato.cameracore.context.module.submode.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SOURCE retention means the annotation is dropped at compile time. The constants are compile-time
 * constants inlined into callers, so changing a value means recompiling every user.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface IModeOutputCmd {
    //警告，基础值
    int MWARN_BASE = 32768;
    //晃动警告信息
    int WARN_SHAKE_SMALL = 32784;
    // Each warning is MWARN_BASE (0x8000) plus one extra bit: 32784 is 0x8010, this is 0x8020,
    // 32896 is 0x8080, and 33024 is 0x8100.
    int WARN_SHAKE_TOO_BIG = 32800;
    //全景拍摄追踪点过慢，无法识别
    int WARN_TRACE_LITTLE_QUICK = 32896;
    //全景拍摄追踪点走回头路
    int WARN_TRACE_BACK = 33024;
    //IModeOutput 输出 int 参数(参见 IModeOutput.output(int, Object) 方法)，表示视频画质变化:
    int MG_OUTPUT_VIDEO_QUALITY_CHANGE = 101;
    //视频录制发生错误
    int CMD_ON_VIDEO_ERROR = 102;
    //视频录制中拨打电话中断录制
    int CMD_TOAST_VIDEO_RECORDING_IN_CALL_STATE = 103;
    //打开视频防抖
    int CMD_TOAST_OPEN_VIDEO_STABILIZATION = 104;
    //打开视频降噪
    int CMD_TOAST_OPEN_VIDEO_3DNR = 105;
    //进入时光流逝模式：保存视频停止期间，不能应用不能拍照，不能切换前后置
    int CMD_TIME_LAPSE_FILE_NOT_SAVE = 107;
    //全局拍照模式：开始变焦计时提示屏幕下方提示移动靠近吧
    int CMD_VIDEO_TRACE_TO_UI = 106;
    //自动变焦：增加缩放按钮选择靠近或者远离引导页
    int CMD_TOAST_OPEN_AUTO_ZOOM = 109;
    //自动变焦：够未选择发生变焦，展示靠近或者远离toast
    int CMD_UI_SHOW_AUTO_ZOOM_GUIDE = 108;

    //IModeOutput 输出 int 参数(参见 IModeOutput.output(int, Object) 方法)，表示全景运动阶段的mode到UI的通知消息
    int MG_OUTPUT_DATA_PANORAMA_PREVIEW = 16;
    //IModeOutput 输出 int 参数(参见 IModeOutput.output(int, Object) 方法)，表示全景运动阶段的mode到UI进度的通知消息
    int MG_OUTPUT_DATA_PANORAMA_MOVE = 17;
    //IModeOutput 输出 int 参数(参见 IModeOutput.output(int, Object) 方法)，表示全景拍照发生错误
    int MG_OUTPUT_DATA_PANORAMA_ERROR = 18;
    //IModeOutput 输出 int 参数(参见 IModeOutput.output(int, Object) 方法)，表示全景预览拍照手机角度不对
    int MG_OUTPUT_DATA_PANORAMA_ORIENTATION_ERROR = 19;
    //IModeOutput 输出 int 参数(参见 IModeOutput.output(int, Object) 方法)，表示全景拍摄过程中，有刹停，或者手机晃动等异常，停止拍摄
    int MG_OUTPUT_DATA_PANORAMA_STOP = 20;
    //IModeOutput 输出 int 参数(参见 IModeOutput.output(int, Object) 方法)，表示全景拼接完成
    int MG_OUTPUT_DATA_PANORAMA_FINISH = 21;
    //IModeOutput 输出 全景正式拍摄前预览图转为图片
    int MG_OUTPUT_DATA_PANORAMA_LAYOUT = 22;
    //Toast
    int CMD_TOAST_ARG1_SHOW = 0;
    // Show and hide reuse 0 and 1, the same values as the DIRECTION constants. A value means
    // something only within the field or parameter it is passed through.
    int CMD_TOAST_ARG1_HIDE = 1;
    int CMD_TOAST_LONG_PRESS_UNAVAILABLE = 201;
    int CMD_TOAST_MOTION_PHOTO_OPENED = 202;
    int CMD_TOAST_ASD_DETECT = 203;
    int CMD_TOAST_FILTER = 204; //滤镜打开或者关闭
    int CMD_TOAST_QR_CODE_DETECTED = 205;

    // Kept in the 10xxx range, apart from the 2xx toast commands, so it does not collide with 205
    // or 206.
    int CMD_TOAST_GENDER_DETECTED = 10206;

    // face back
    int CMD_TOAST_FB_FACE_DETECTED = 10205;

    //性别检测开关状态：1-开，0-关
    int MG_OUTPUT_GENDER_ESTIMATE_ON = 10198;
    // Adjacent pair: 10198 turns estimation on and 10199 turns it off.
    int MG_OUTPUT_GENDER_ESTIMATE_OFF = 10199;

    int DIRECTION_LEFT2RIGHT = 0;
    int DIRECTION_RIGHT2LEFT = 1;
}
