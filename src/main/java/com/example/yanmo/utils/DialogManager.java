/*
 * Keeps one shared instance that builds DialogView objects and shows or dismisses them; both calls
 * ignore null and do nothing when the dialog is already in the wanted state, so calling either
 * twice has no further effect.
 */
package com.example.yanmo.utils;

import android.content.Context;

import com.example.yanmo.View.DialogView;

/**
 * @description: 弹出框的创建、显示和隐藏
 **/
public class DialogManager {
    private static final DialogManager instance = new DialogManager();

    public static DialogManager getInstance() {
        return instance;
    }

    public DialogView initView(Context context, int layout, int gravity) {
        return new DialogView(context, layout, gravity);
    }

    public void show(DialogView view) {
        if (view != null && !view.isShowing()) {
            view.show();
        }
    }

    public void hide(DialogView view) {
        if (view != null && view.isShowing()) {
            view.dismiss();
        }
    }
}
