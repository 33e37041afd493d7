package com.beldanix.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * Loads an image from its url into an ImageView, keeping the decoded bitmaps in memory per url.
 */
public class ImageLoader {
    private static final Map<String, Bitmap> MEMORY_CACHE = new HashMap<String, Bitmap>();
    private final Context context;
    // One client (and its thread pool) serves every loader: list rows make a loader per bind.
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

    public ImageLoader(Context context) {
        this.context = context;
    }

    /**
     * The flag is kept for the callers' signature; every image is shown as it comes.
     */
    public void DisplayImage(final String url, final ImageView imageView, boolean isCircle) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Bitmap cached = MEMORY_CACHE.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        CLIENT.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
                if (bitmap != null) {
                    MEMORY_CACHE.put(url, bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
}
