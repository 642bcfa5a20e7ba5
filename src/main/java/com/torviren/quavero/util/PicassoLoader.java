package com.torviren.quavero.util;

import android.net.Uri;
import android.text.TextUtils;

import com.torviren.quavero.R;

public class PicassoLoader {
    public static final CircleTransformation circleTransform = new CircleTransformation();

    /**
     * A null or empty URL and any exception while building the request both end in target.a(null),
     * so nothing propagates to the caller.
     */
    public static void loadCircular( com.f.b.ak picasso, com.f.b.bi target, String url ) {
        try  {
            if( ! TextUtils.isEmpty(url) ) {
                picasso.a(Uri.parse(url))
                .a(R.dimen.picaso_image_size, R.dimen.picaso_image_size)
                .a(circleTransform)
                .b(R.drawable.ic_social_person)
                .a(R.drawable.ic_social_person)
                .a( target );
            } else {
                target.a( null );
            }
        } catch( Exception e ) {
            target.a( null );
        }
    }
}
