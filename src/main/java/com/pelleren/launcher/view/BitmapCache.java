/*
 * Keeps decoded bitmaps in memory, keyed by the URI string, behind a single shared instance. load
 * returns a stored bitmap when there is one. Otherwise it decodes from streams that
 * ImageStreamCache opens with the validated MAC and stores the result.
 */
package com.pelleren.launcher.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

public class BitmapCache {

	private HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    private static BitmapCache instance;

    /**
     * Creates the instance on the first call.
     */
    public static BitmapCache getInstance() {
        if (instance == null)
            instance = new BitmapCache();
        return instance;
    }

    BitmapCache() {
    }

    private InputStream openStream(URI uri, String macValidated) throws IOException {
        return ImageStreamCache.openCachedStream(uri.toString(), uri.toURL().toString(), macValidated);
    }

	/**
	 * A blank path returns null. Decode failures and IO or runtime errors also return null and are
	 * not stored, so a later call tries again.
	 */
	public Bitmap load(URI path, String macValidated, boolean prepararimagen) {
		Bitmap bitmap = null;
		
		if (bitmaps.containsKey(path.toString()))
			bitmap = bitmaps.get(path.toString());
		else if (path.toString().trim().length() == 0)
			bitmap = null;
		else
			try {
		        BitmapFactory.Options opts = new BitmapFactory.Options();

                // The resize mode first decodes at one third of each dimension. While the height
                // is under 150 it lowers the sample size and decodes again from a newly opened
                // stream. For example, a height of 100 at size 3 leads to a decode at size 2, and
                // the loop stops once the height reaches 150 or the size drops below 0.
                if (prepararimagen){
                    opts.inSampleSize = 3;
                    bitmap = BitmapFactory.decodeStream(openStream(path, macValidated), null, opts);
                    if (bitmap != null) {
                        while (bitmap.getHeight()<150&&opts.inSampleSize >= 0) {
                            opts.inSampleSize--;
                            bitmap = BitmapFactory.decodeStream(openStream(path, macValidated), null, opts);
                        }
                        bitmaps.put(path.toString(), bitmap);
                    }
                }else{
                    bitmap = BitmapFactory.decodeStream(openStream(path, macValidated), null, opts);
                    if (bitmap != null) {
                        bitmaps.put(path.toString(), bitmap);
                    }

                }
            } catch (IOException ioe) {
				Log.e("BitmapCache", "Error loading image: " + path.toString(),
						ioe);
				bitmap = null;
            } catch (RuntimeException rte) {
                Log.e("BitmapCache", "Error loading image: " + path.toString(),
                        rte);
                bitmap = null;
            }

		return bitmap;
	}

}
