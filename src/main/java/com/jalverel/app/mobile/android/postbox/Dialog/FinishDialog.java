/*
 * Builds and shows, from its constructor, a non-cancelable exit confirmation with an optional
 * bitmap and an optional HTML message; confirm finishes the activity passed in and cancel only
 * dismisses. The message is rendered by the inner fromHtml class acting as the Html.ImageGetter:
 * each img tag gets a transparent placeholder drawable at once, Glide loads the source in the
 * background, and when it arrives the bitmap is swapped in, scaled down to fit getImageWidth, and
 * the text is reassigned so the TextView lays out again.
 */
package com.jalverel.app.mobile.android.postbox.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalverel.app.mobile.android.postbox.R;

public class FinishDialog extends AlertDialog.Builder {
    private Activity activity = null;
    private Bitmap bitmap = null;
    private String msg = null;


    public FinishDialog(Activity context, int themeResId, Bitmap bitmap, String msg) {
        super(context, themeResId);

        this.activity = context;
        this.bitmap = bitmap;
        this.msg = msg;

        // init ends by calling show(), so constructing the builder is enough to display the
        // dialog.
        init();
    }

    private void init() {
        LayoutInflater inflater = this.activity.getLayoutInflater();

        View view = inflater.inflate(R.layout.view_finish, null);

        ImageView imageView = view.findViewById(R.id.imageView);
        TextView msgTv = view.findViewById(R.id.msgTv);
        ScrollView msgSc = view.findViewById(R.id.msgSc);

        // The image and scroll views are only switched to VISIBLE here; with no bitmap or no
        // message they keep the visibility the layout gives them.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }

        if (msg != null) {
            // LinkMovementMethod makes links in the rendered HTML respond to taps.
            msgTv.setMovementMethod(LinkMovementMethod.getInstance());
            msgSc.setVisibility(View.VISIBLE);
            // Created only for its constructor, which sets the spanned text on msgTv.
            new fromHtml(msgTv, msg);
        }

        this.setCancelable(false);

        this.setPositiveButton(this.activity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        this.setNegativeButton(this.activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        this.setView(view);

        show();
    }

    private int getImageWidth() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Three quarters of the screen width in pixels, rounded, minus one; a 1080-pixel-wide
        // display gives 810 - 1 = 809.
        return Math.round(size.x * 0.75f) - 1;
    }

    // Renders HTML into the TextView, loading <img> sources asynchronously
    private class fromHtml implements Html.ImageGetter {
        private TextView tv;
        public fromHtml(TextView target, String html) {
            tv = target;
            if (html == null) {
                tv.setText(new SpannableString(""));
            } else {
                Spanned span;
                // The overload taking a mode flag exists from API 24; older devices use the older
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    span = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, this, null);
                } else {
                    span = Html.fromHtml(html, this, null);
                }
                tv.setText(span);
            }
        }

        @Override
        public Drawable getDrawable(String source) {
            // Level 0 holds the transparent placeholder; level 1 is added later with the loaded
            // bitmap, and setLevel switches between them on the same drawable object already
            // placed in the text.
            final LevelListDrawable levelDrawable = new LevelListDrawable();
            Drawable empty = ContextCompat.getDrawable(getContext(), R.color.transparent);
            levelDrawable.addLevel(0, 0, empty);
            levelDrawable.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());

            Glide.with(activity)
                    .asBitmap()
                    .load(source)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            int maxImageWidth = getImageWidth();
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), resource);
                            levelDrawable.addLevel(1, 1, bitmapDrawable);
                            // Only images wider than the limit are scaled, keeping the aspect
                            // ratio: with a limit of 809, a 1618x1000 bitmap becomes 809x500,
                            // while a 400x300 one stays 400x300.
                            boolean isScale = maxImageWidth < resource.getWidth();
                            int width = isScale ? maxImageWidth : resource.getWidth();
                            float height;
                            if(isScale) {
                                float multiplier = (float) width / resource.getWidth();
                                height = resource.getHeight() * multiplier;
                            } else {
                                height = resource.getHeight();
                            }

                            levelDrawable.setBounds(0, 0, width, Math.round(height));
                            levelDrawable.setLevel(1);
                            // Re-set the text so the TextView picks up the new drawable bounds
                            tv.setText(tv.getText());
                        }
                    });

            // Returned before Glide finishes so the HTML can be laid out immediately with the
            // placeholder.
            return levelDrawable;
        }

    }

}
