/*
 * Unchecked exception thrown by init when no camera ids are found.
 */
package com.taltato.common.setting;

class CameraSettingException extends RuntimeException {

    CameraSettingException(String msg){
        super(msg);
    }
}
