/*
 * Plain field holder: getRequest returns null until setRequest runs, and each set replaces the
 * earlier request.
 */
package com.mivorio.dev270583.app691654;

import com.bumptech.glide.request.Request;

/**
 * Keeps a Glide request for the targets that share it.
 */
public class RequestHolder {
    private Request request;

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
