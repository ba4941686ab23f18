package com.braroria.sdk.resource;

import android.graphics.drawable.StateListDrawable;

/**
 * The state list drawable that ImageFactory fills with asset images
 */
public class MCGStateListDrawable extends StateListDrawable {
}
