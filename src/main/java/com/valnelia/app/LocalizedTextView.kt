/*
 * Text view that passes each String through AppLanguage.t before display and leaves other
 * CharSequence types unchanged.
 */
package com.valnelia.app

import android.content.Context
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

class LocalizedTextView(context: Context) : AppCompatTextView(context) {
    override fun setText(text: CharSequence?, type: TextView.BufferType?) = super.setText(if (text is String) AppLanguage.t(text) else text, type)
}
