/*
 * Builds a title-less dialog from a layout resource that spans the full screen width at its
 * content's height and sits where the given Gravity value places it.
 */
package com.example.yanmo.View;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * @description: 由布局生成的弹出框，停靠在 gravity 指定的位置
 **/
public class DialogView extends Dialog {

    public DialogView(Context context, int layout, int gravity) {
        super(context);
        // Must come before setContentView, because Android rejects window feature requests made
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        Window window = getWindow();
        window.setGravity(gravity);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
