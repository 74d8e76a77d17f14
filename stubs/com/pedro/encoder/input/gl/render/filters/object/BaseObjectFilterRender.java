// Stand-in for RootEncoder's BaseObjectFilterRender (not served here): keeps an overlay's position and scale (percent of the frame); nothing is drawn.
package com.pedro.encoder.input.gl.render.filters.object;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

public abstract class BaseObjectFilterRender extends BaseFilterRender {
    private volatile float positionX;
    private volatile float positionY;
    private volatile float scaleX = 100f;
    private volatile float scaleY = 100f;

    protected BaseObjectFilterRender() {
    }

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
