package com.lorberel.kis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The preview dialog's image view, inflated from layout alertbox as imageViewTemp. */
public class TouchImageView extends ImageView {

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
