// Stand-in for RootEncoder's BaseFilterRender (not served here): the type of a video filter; nothing is rendered.
package com.pedro.encoder.input.gl.render.filters;

public abstract class BaseFilterRender {
    protected BaseFilterRender() {
    }
}
