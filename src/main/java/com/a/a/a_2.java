/*
 * Typed builder subclass of c_2 that fixes three of its type parameters and keeps fluent chains
 * returning a_2. Each overridden b(...) forwards to the matching a(...) overload, which hands the
 * value to super.b and returns this. Callers of either name therefore reach the same base setter.
 * The constructor passes its loaders, caches and listener up with com.a.a.d.d.b.b_2.class and then
 * runs c(). clone and g both go through d(), while e and f route to b() and a().
 */
package com.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.a.a.d.c.g;
import com.a.a.e.m;
import com.a.a.g.f;
import com.a.a.h.b.j;

public class a_2<ModelType> extends c_2<ModelType, g, com.a.a.d.d.e.a_2, com.a.a.d.d.b.b_2> {
    /**
     * c() runs after the base constructor, so every new builder starts with the com.a.a.h.a.a_2
     * instance installed through super.a.
     */
    a_2(Context context, Class<ModelType> modelClass,
                          f<ModelType, g, com.a.a.d.d.e.a_2, com.a.a.d.d.b.b_2> streamModelLoader, e_2 diskCache,
                          m memoryCache, com.a.a.e.g requestListener) {
        super(context, modelClass, streamModelLoader, com.a.a.d.d.b.b_2.class, diskCache, memoryCache,
                requestListener);

        c();
    }

    // Overrides of the base builder that delegate to the typed overloads below.
    @Override
    public c_2 b(int resourceId) {
        return a(resourceId);
    }

    @Override
    public c_2 b(int width, int height) {
        return a(width, height);
    }

    @Override
    public c_2 b(com.a.a.d.b.b_2 diskCacheStrategy) {
        return a(diskCacheStrategy);
    }

    @Override
    public c_2 b(com.a.a.d.b_2 encoder) {
        return a(encoder);
    }

    @Override
    public c_2 b(com.a.a.d.c_2 priority) {
        return a(priority);
    }

    @Override
    public c_2 b(com.a.a.d.e_2 transformation) {
        return a(transformation);
    }

    @Override
    public c_2 b(Object model) {
        // Generic types are erased at runtime, so this cast is unchecked and the model is passed
        // on without a type test here.
        return a((ModelType) model);
    }

    @Override
    public c_2 b(boolean skipMemoryCache) {
        return a(skipMemoryCache);
    }

    @Override
    public c_2 b(com.a.a.d.g[] decoders) {
        return a(decoders);
    }

    @Override
    public Object clone() {
        return d();
    }

    @Override
    public c_2 g() {
        return d();
    }

    @Override
    public j<com.a.a.d.d.b.b_2> a(ImageView view) {
        return super.a(view);
    }

    public a_2<ModelType> a(com.a.a.d.e_2<g, com.a.a.d.d.e.a_2> transformation) {
        super.b(transformation);
        return this;
    }

    public a_2<ModelType> a() {
        return a(c.c());
    }

    public a_2<ModelType> b() {
        return a(c.d());
    }

    public a_2<ModelType> a(com.a.a.d.g<com.a.a.d.d.e.a_2>... decoders) {
        super.b(decoders);
        return this;
    }

    /**
     * Because this method is final, the call from the constructor cannot reach an override in a
     * further subclass.
     */
    public final a_2<ModelType> c() {
        super.a(new com.a.a.h.a.a_2());
        return this;
    }

    public a_2<ModelType> a(int resourceId) {
        super.b(resourceId);
        return this;
    }

    public a_2<ModelType> a(com.a.a.d.b.b_2 diskCacheStrategy) {
        super.b(diskCacheStrategy);
        return this;
    }

    public a_2<ModelType> a(boolean skipMemoryCache) {
        super.b(skipMemoryCache);
        return this;
    }

    public a_2<ModelType> a(int width, int height) {
        super.b(width, height);
        return this;
    }

    public a_2<ModelType> a(com.a.a.d.b_2<g> encoder) {
        super.b(encoder);
        return this;
    }

    public a_2<ModelType> a(com.a.a.d.c_2 priority) {
        super.b(priority);
        return this;
    }

    public a_2<ModelType> a(ModelType model) {
        super.b(model);
        return this;
    }

    /**
     * Narrows what super.g() returns to a_2, so clone and g give callers the subclass type.
     */
    public a_2<ModelType> d() {
        return (a_2) super.g();
    }

    @Override
    void e() {
        b();
    }

    @Override
    void f() {
        a();
    }
}
