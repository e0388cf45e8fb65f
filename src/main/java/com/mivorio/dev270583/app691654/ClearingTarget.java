package com.mivorio.dev270583.app691654;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

/**
 * A simple target that does nothing except keep its request in a holder.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.f.b.i<Z> {
    /**
     * Holds the request on behalf of this target; get and set go through the holder.
     */
    private RequestHolder request;

    public ClearingTarget(RequestHolder request) {
        this.request = request;
    }

    @Override
    public void a(Drawable placeholder) { }

    @Override
    public void a(Exception e, Drawable errorDrawable) { }

    @Override
    public void b(Drawable placeholder) { }

    @Override
    public void a(Z resource, com.bumptech.glide.f.a.c<? super Z> glideAnimation) { }

    @Override
    public void b() { }

    @Override
    public void c() { }

    @Override
    public void a(com.bumptech.glide.f.b.g cb) {
        // Reports Integer.MIN_VALUE for both dimensions and then throws, so any size request
        // fails.
        cb.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public void a(b_2 request) {
        // Stores the request in the shared holder rather than in this target.
        this.request.setRequest(request);
    }

    @Override
    public b_2 a() {
        return this.request.getRequest();
    }

    @Override
    public void e_() { }
}
