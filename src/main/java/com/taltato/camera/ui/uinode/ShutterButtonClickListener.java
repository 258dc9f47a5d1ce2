/*
 * Handles shutter button clicks for the shutter group node by routing each click through
 * SingleClickAspect, tagged BottomUINormalNode. onShutterButtonClick packs itself, the button and
 * a join point built from the static part into a closure, then hands the closure to the aspect's
 * singleClickJoinPoint. When the closure runs it calls doShutterButtonClick, which forwards to the
 * node's event proxy as onVideoPauseButtonClick. Any throwable from that call is rethrown
 * unchanged.
 */
package com.taltato.camera.ui.uinode;

import com.taltato.camera.ui.commonui.ShutterButton;

import nothing.tech.aspectj.SingleClick;
import nothing.tech.aspectj.SingleClickAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class ShutterButtonClickListener implements ShutterButton.OnShutterButtonListener {
   final CameraBottomShutterGroupUINode outer;
   /**
    * Static description of onShutterButtonClick's execution, created once when the class loads.
    */
   private static JoinPoint.StaticPart joinPoint0;

   static {
      initJoinPoints();
   }

   ShutterButtonClickListener(CameraBottomShutterGroupUINode node) {
      this.outer = node;
   }

   @Override
   @SingleClick(
      tag = "BottomUINormalNode"
   )
   public void onShutterButtonClick(ShutterButton button) {
      try {
         Object[] args = new Object[]{this, button, Factory.makeJP(joinPoint0, this, this, button)};
         SingleClickAspect.aspectOf().singleClickJoinPoint((new ShutterButtonClickListenerAjcClosure1(args)).linkClosureAndJoinPoint(69648));
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   /**
    * Body run by the closure; the join point argument is not used here.
    */
   static final void doShutterButtonClick(ShutterButtonClickListener listener, ShutterButton button, JoinPoint point) {
      listener.outer.mUiEventProxy.onVideoPauseButtonClick();
   }

   private static void initJoinPoints() {
      Factory factory = new Factory("CameraBottomShutterGroupUINode.java", ShutterButtonClickListener.class);
      joinPoint0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onShutterButtonClick", "com.taltato.camera.ui.uinode.CameraBottomShutterGroupUINode$7", "com.taltato.camera.ui.commonui.ShutterButton", "button", "", "void"), 465);
   }

   // Rethrows any throwable unchanged without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
