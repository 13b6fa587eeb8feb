package com.mivetor.anchor.views.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.mivetor.anchor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.Contact;

/**
 * Contact pictures: loads photos into ImageViews through Glide, builds the initials shown in place
 * of a missing photo, and filters contact lists by a search text.
 * <p/>
 * A photo Uri may be a content: or android.resource: Uri, a bare drawable id ("2131230841"), or,
 * when local is set, a file path such as the one TakePhotoActivity returns.
 */
public class ContactImageLoader {

    private ContactImageLoader() {
    }

    //region Search

    /**
     * Returns the contacts whose display name contains the text (ignoring case) or whose number
     * contains it (ignoring spaces), in their original order. An empty text keeps every contact.
     * The given list is not changed.
     */
    public static List<Contact> filterContacts(List<Contact> contacts, String filter) {
        List<Contact> result = new ArrayList<>();
        if (contacts == null) {
            return result;
        }

        String query = (filter != null) ? filter.trim().toLowerCase(Locale.getDefault()) : "";
        if (query.isEmpty()) {
            result.addAll(contacts);
            return result;
        }
        String numberQuery = query.replaceAll("\\s", "");

        for (Contact contact : contacts) {
            String name = contact.getDisplayName();
            String number = contact.getNumber();
            boolean nameMatches = name != null && name.toLowerCase(Locale.getDefault()).contains(query);
            boolean numberMatches = number != null && !numberQuery.isEmpty()
                    && number.replaceAll("\\s", "").contains(numberQuery);
            if (nameMatches || numberMatches) {
                result.add(contact);
            }
        }
        return result;
    }

    //endregion
    //region Initials

    /**
     * The first letter of the first word and of the last word, in upper case: "anna de lima"
     * gives "AL", "Madonna" gives "M". Leading characters that are neither letters nor digits are
     * skipped. A null or blank name gives "".
     */
    public static String getInitials(String name) {
        if (name == null) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();

        String first = firstLetterOrDigit(words[0]);
        if (first != null) {
            initials.append(first);
        }
        if (words.length > 1) {
            String last = firstLetterOrDigit(words[words.length - 1]);
            if (last != null) {
                initials.append(last);
            }
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    private static String firstLetterOrDigit(String word) {
        for (int i = 0; i < word.length(); i++) {
            int codePoint = word.codePointAt(i);
            if (Character.isLetterOrDigit(codePoint)) {
                return new String(Character.toChars(codePoint));
            }
            i += Character.charCount(codePoint) - 1;
        }
        return null;
    }

    //endregion
    //region Loading

    /**
     * Loads the photo cropped to fill the view.
     */
    public static void loadImage(Context context, Uri uri, ImageView imageView) {
        request(context, uri, false)
                .centerCrop()
                .placeholder(R.drawable.ic_va_contact_default)
                .error(R.drawable.ic_va_contact_default)
                .into(imageView);
    }

    /**
     * Loads the photo scaled to a square of size pixels. The default drawable (isDefault) is
     * fitted whole instead of cropped. A local file is read fresh each time, never from the cache,
     * since a new photo can be written under a path seen before.
     */
    public static void loadImageWithSize(Context context, Uri uri, ImageView imageView, int size, boolean local, boolean isDefault) {
        DrawableTypeRequest<?> request = request(context, uri, local);
        if (isDefault) {
            request.fitCenter();
        } else {
            request.centerCrop();
        }
        request.override(size, size)
                .error(R.drawable.ic_va_contact_default)
                .into(imageView);
    }

    /**
     * Loads the photo as a circle of size pixels. The default drawable (isDefault) is shown as it
     * is, without cutting it round. With placeholder set the default drawable shows while loading
     * and when the photo can't be read.
     */
    public static void loadCircularImage(final Context context, Uri uri, final ImageView imageView, int size,
                                         boolean local, boolean isDefault, boolean placeholder) {
        DrawableTypeRequest<?> request = request(context, uri, local);

        if (isDefault) {
            if (placeholder) {
                request.placeholder(R.drawable.ic_va_contact_default)
                        .error(R.drawable.ic_va_contact_default);
            }
            request.fitCenter()
                    .override(size, size)
                    .into(imageView);
        } else {
            // asBitmap starts a new builder that keeps the cache settings but not the
            // placeholders, so they are set on it.
            BitmapTypeRequest<?> bitmapRequest = request.asBitmap();
            if (placeholder) {
                bitmapRequest.placeholder(R.drawable.ic_va_contact_default)
                        .error(R.drawable.ic_va_contact_default);
            }
            bitmapRequest.centerCrop()
                    .override(size, size)
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circle = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circle.setCircular(true);
                            imageView.setImageDrawable(circle);
                        }
                    });
        }
    }

    /**
     * Shows a contact's picture: the photo as a circle when it has one, else its initials on a
     * coloured circle (the colour follows the number, so a contact keeps its colour), else, for
     * no contact or an unknown one, the default drawable.
     */
    public static void loadAvatar(Context context, Contact contact, ImageView imageView, int size) {
        String photoUri = (contact != null) ? contact.getPhotoUri() : null;
        if (!TextUtils.isEmpty(photoUri)) {
            loadCircularImage(context, Uri.parse(photoUri), imageView, size, false, false, true);
            return;
        }

        // Drops any load still pending for this view, so it can't overwrite what is set below.
        Glide.clear(imageView);

        String initials = (contact != null && !contact.isUnknown()) ? getInitials(contact.getDisplayName()) : "";
        if (initials.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_va_contact_default);
        } else {
            int side = (size > 0) ? size : Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    context.getResources().getDisplayMetrics()));
            imageView.setImageBitmap(drawInitials(initials, pickColor(context, contact.getNumber()), side));
        }
    }

    private static int pickColor(Context context, String key) {
        TypedArray colors = context.getResources().obtainTypedArray(R.array.initials_background_colors);
        try {
            int count = colors.length();
            if (count == 0) {
                return Color.GRAY;
            }
            int index = (key != null) ? (key.hashCode() & Integer.MAX_VALUE) % count : 0;
            return colors.getColor(index, Color.GRAY);
        } finally {
            colors.recycle();
        }
    }

    private static Bitmap drawInitials(String initials, int color, int side) {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setColor(color);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, circle);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(side * 0.4f);
        Paint.FontMetrics metrics = text.getFontMetrics();
        canvas.drawText(initials, side / 2f, side / 2f - (metrics.ascent + metrics.descent) / 2f, text);
        return bitmap;
    }

    /**
     * Starts a Glide request for the Uri: a bare number is a drawable id, a local file is read
     * past the caches, anything else goes to Glide as a Uri.
     */
    private static DrawableTypeRequest<?> request(Context context, Uri uri, boolean local) {
        String value = (uri != null) ? uri.toString() : "";
        if (local) {
            String path = (uri != null && uri.getPath() != null) ? uri.getPath() : value;
            DrawableTypeRequest<File> fileRequest = Glide.with(context).load(new File(path));
            fileRequest.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
            return fileRequest;
        }
        if (!value.isEmpty() && TextUtils.isDigitsOnly(value)) {
            return Glide.with(context).load(Integer.valueOf(value));
        }
        return Glide.with(context).load(uri);
    }

    //endregion
}
