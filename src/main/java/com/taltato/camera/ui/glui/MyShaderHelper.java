package com.taltato.camera.ui.glui;

import com.galvetec.util.render.ShaderHelper;

/**
 * The shader helper the tele help view draws with: a 2D or external-texture program over the
 * viewport, through the texture transform in mMVPMatrix, as the vendor helper draws it.
 */
public class MyShaderHelper extends ShaderHelper {
    public MyShaderHelper() {
        super();
    }
}
