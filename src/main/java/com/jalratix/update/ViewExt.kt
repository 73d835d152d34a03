package com.jalratix.update

import android.view.View

// Time of the last accepted click, shared by every view using debounceClick
var DEBOUNCE_CLICK = 0L

fun View.debounceClick(minTime: Long = 500L, click: (View) -> Unit = {}) {

    setOnClickListener(object : View.OnClickListener {
        override fun onClick(it: View) {
            val currentClickTime = System.currentTimeMillis()
            // A click on any view within minTime of the last accepted click is dropped.
            if (currentClickTime - DEBOUNCE_CLICK > minTime) {
                DEBOUNCE_CLICK = currentClickTime
                click(it)
            }
        }
    })

}
