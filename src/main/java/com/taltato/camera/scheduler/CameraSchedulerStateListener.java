package com.taltato.camera.scheduler;

//scheduler state
public interface CameraSchedulerStateListener {
  //notify first frame is available
  void onFirstFrameAvailable();
}
