package com.lorlelin.apklogin.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.lorlelin.apklogin.R

/**
 * A TextView that shows its text in the Russo One Regular font.
 */
class RussoOneRegularTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        // This runs after the superclass has applied the XML attributes, so it replaces any
        // fontFamily set in layout XML.
        typeface = ResourcesCompat.getFont(context, R.font.russo_one_regular)
    }
}
