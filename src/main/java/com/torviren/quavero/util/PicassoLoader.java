package com.torviren.quavero.util;

import android.net.Uri;
import android.text.TextUtils;

import com.torviren.quavero.R;

public class PicassoLoader {
    public static final CircleTransformation circleTransform = new CircleTransformation();

    /**
     * A null or empty URL and any exception while building the request both end in target.onBitmapFailed(null),
     * so nothing propagates to the caller.
     */
    public static void loadCircular( com.squareup.picasso.Picasso picasso, com.squareup.picasso.Target target, String url ) {
        try  {
            if( ! TextUtils.isEmpty(url) ) {
                picasso.load(Uri.parse(url))
                .resizeDimen(R.dimen.picaso_image_size, R.dimen.picaso_image_size)
                .transform(circleTransform)
                .placeholder(R.drawable.ic_social_person)
                .error(R.drawable.ic_social_person)
                .into( target );
            } else {
                target.onBitmapFailed( null );
            }
        } catch( Exception e ) {
            target.onBitmapFailed( null );
        }
    }
}
