/*
 * Closure handed to the single-click aspect. run ignores its argument and unpacks the listener,
 * button and join point, in that order, from the array given to the constructor, then calls
 * ShutterButtonClickListener.doShutterButtonClick.
 */
package com.taltato.camera.ui.uinode;

import com.taltato.camera.ui.commonui.ShutterButton;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ShutterButtonClickListenerAjcClosure1 extends AroundClosure {
   public ShutterButtonClickListenerAjcClosure1(Object[] args) {
      super(args);
   }

   @Override
   public Object run(Object[] args) {
      Object[] state = (Object[])((Object[])this.state);
      ShutterButtonClickListener.doShutterButtonClick((ShutterButtonClickListener)state[0], (ShutterButton)state[1], (JoinPoint)state[2]);
      return null;
   }
}
