/*
 * A preference row that also shows a bitmap, bound into the R.id.image view of preference_image
 * each time the row is drawn.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.w38s.R;

/**
 * A Preference that shows a picture under its title and summary. Passing true for redraw
 * redraws the row at once.
 */
public class ImagePreference extends Preference {
    /**
     * Read in onBindViewHolder, so a change made without redraw shows only after the next bind.
     */
    private Bitmap image;

    public ImagePreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_image);
    }

    public void setImage(Bitmap image, boolean redraw) {
        this.image = image;
        if (redraw) {
            // notifyChanged makes the list rebind this row, which runs onBindViewHolder with the
            // new image.
            notifyChanged();
        }
    }

    public Bitmap getImage() {
        return image;
    }

    public void updateSummary(CharSequence summary, boolean redraw) {
        setSummary(summary);
        if (redraw) {
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView imageView = (ImageView) holder.findViewById(R.id.image);
        imageView.setImageBitmap(image);
        // Uses GONE rather than INVISIBLE, so a row with no image takes no space for it.
        imageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
    }
}
