package com.bramelia.android.profile;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * A photo URL whose query string (e.g. a signature that changes on every request) is left out of
 * Glide's cache key, so the same photo is cached once.
 */
public class QueryStrippingGlideUrl extends GlideUrl {

    public QueryStrippingGlideUrl(String url) {
        super(url);
    }

    @Override
    public String getCacheKey() {
        String url = toStringUrl();
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }
}
