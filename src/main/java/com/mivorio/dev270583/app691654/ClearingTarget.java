/*
 * A Glide target that ignores every load and lifecycle callback and only stores its request in a
 * RequestHolder, so a load can be tracked and later cleared without a view. setRequest and
 * getRequest both delegate to the holder given to the constructor.
 */
package com.mivorio.dev270583.app691654;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;

/**
 * A simple target that does nothing except keep its request in a holder.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.request.target.Target<Z> {
    private RequestHolder request;

    public ClearingTarget(RequestHolder request) {
        this.request = request;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) { }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) { }

    @Override
    public void onLoadCleared(Drawable placeholder) { }

    @Override
    public void onResourceReady(Z resource, com.bumptech.glide.request.animation.GlideAnimation<? super Z> glideAnimation) { }

    @Override
    public void onStart() { }

    @Override
    public void onStop() { }

    @Override
    public void getSize(com.bumptech.glide.request.target.SizeReadyCallback cb) {
        // The callback runs with MIN_VALUE for both dimensions before the exception is thrown, so
        // callers see both.
        cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public void setRequest(Request request) {
        // The holder is stored unchecked, so a null holder makes this throw NullPointerException.
        this.request.setRequest(request);
    }

    @Override
    public Request getRequest() {
        return this.request.getRequest();
    }

    @Override
    public void onDestroy() { }
}
