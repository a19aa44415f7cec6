/*
 * A LinearLayout that has only the two-argument constructor, which is what XML inflation with
 * attributes calls.
 */
package com.example.yanmo.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * @description: 支付密码键盘的容器视图
 **/
public class PasswordKeyboardView extends LinearLayout {

    public PasswordKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
