// Stand-in for RootEncoder's ImageObjectFilterRender (not served here): holds the overlay bitmap it is given; nothing is drawn.
package com.pedro.encoder.input.gl.render.filters.object;

import android.graphics.Bitmap;

public class ImageObjectFilterRender extends BaseObjectFilterRender {
    private volatile Bitmap image;

    public ImageObjectFilterRender() {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }
}
