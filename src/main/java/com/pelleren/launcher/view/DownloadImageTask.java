/*
 * Loads a bitmap on a background thread through the shared BitmapCache, then shows it on the UI
 * thread on whichever supported view or menu item it was built for.
 */
package com.pelleren.launcher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.net.URI;

public class DownloadImageTask extends AsyncTask {
	
	/**
	 * Menu items, image views and linear or relative layouts are handled; any other target is
	 * ignored.
	 */
	private Object target;
	private Context context;
    private String imageUrl;
    private String macValidated;

    @Override
    protected Object doInBackground(Object[] params) {
        return loadImage(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showBitmap((Bitmap)result);
    }

	public DownloadImageTask(Object target, Context context, String macValidated) {
        Log.d("DIT","Created at "+System.currentTimeMillis()+" This "+this);
		this.target = target;
		this.context = context;
        this.macValidated = macValidated;
	}
	
	/**
	 * params[0] must be a URI. A second parameter equal to "true" turns on the height-based resize
	 * in BitmapCache. The URL is kept so showBitmap can log it.
	 */
	protected Bitmap loadImage(Object... params) {
        imageUrl = params[0].toString();
		return BitmapCache.getInstance().load((URI)params[0],macValidated, params.length>1&&params[1]!=null&&params[1].equals("true"));
	}
	
	/**
	 * Runs through onPostExecute on the UI thread. A menu item takes its icon from a temporary
	 * ImageView's drawable; layouts get the bitmap as a background drawable.
	 */
	protected void showBitmap(Bitmap bitmap) {
        Log.d("DIT","Result at "+System.currentTimeMillis()+" This "+this);
        if (bitmap == null) {
            Log.e("DownloadImageTask", "No image: " + imageUrl);
        } else if (target instanceof MenuItem) {
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(bitmap);
			((MenuItem)this.target).setIcon(imageView.getDrawable());
		} else if (target instanceof ImageView) {
            Log.d("Info", "Imaged loaded.");
			((ImageView)this.target).setImageBitmap(bitmap);
		} else if (target instanceof LinearLayout) {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
			((LinearLayout)this.target).setBackground(drawable);			
		} else if (target instanceof RelativeLayout) {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
			((RelativeLayout)this.target).setBackground(drawable);
		}
	}

}
