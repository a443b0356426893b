/*
 * Fills rows of an address book list from a cursor. newView inflates a row and stores a
 * ContactViewHolder as its tag, and bindView reads that tag back to write the contact's name in
 * upper case and the email trimmed. Each holder also carries an image listener: when a bitmap
 * arrives whose request URL matches the holder's boundEmail, it crops the bitmap to a circle with
 * toCircleBitmap and sets it as the avatar.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;

public class AddressBookCursorAdapter extends CursorAdapter {

    ContactViewHolder holder;

    public AddressBookCursorAdapter(Context pContext, Cursor pCursor, int pFlags) {
        super(pContext, pCursor, pFlags);
    }

    @Override
    public void bindView(View pView, Context context, Cursor pCursor) {
        // The holder comes from the tag set in newView; a view without a tag, or a null cursor,
        // leaves the row as it was.
        holder = (ContactViewHolder) pView.getTag();
        if (holder == null || pCursor == null) {
            return;
        }

        // Column 3 is read as the name and upper-cased with the locale from AppGlobals. An empty
        // or null value clears the text so a recycled row does not keep an earlier name; column 5
        // is handled the same way as the email.
        String name = pCursor.getString(3);
        if (!TextUtils.isEmpty(name)) {
            holder.nameText.setText(name.trim().toUpperCase(AppGlobals.getLocale()));
        } else {
            holder.nameText.setText("");
        }

        String email = pCursor.getString(5);
        if (!TextUtils.isEmpty(email)) {
            holder.emailText.setText(email.trim());
        } else {
            holder.emailText.setText("");
        }
    }

    /**
     * Draws a circle of radius width/2 centred on the source onto a new ARGB_8888 bitmap of the
     * same size, painted by a shader of the source, so everything outside the circle stays
     * transparent. For a 100x60 source the circle has radius 50 centred at (50,30), so its top and
     * bottom are cut off by the 60-pixel height.
     */
    static Bitmap toCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);

        Canvas c = new Canvas(output);
        c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);

        return output;
    }

    @Override
    public View newView(Context pContext, Cursor pCursor, ViewGroup viewParent) {
        View view = LayoutInflater.from(pContext).inflate(R.layout.address_book_list_item_layout, null);

        holder = new ContactViewHolder(view);

        view.setTag(holder);

        return view;
    }

    class ContactViewHolder {
        ImageView avatar;
        TextView nameText;
        TextView emailText;
        String boundEmail;

        public ContactViewHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.avatar);
            nameText = (TextView) view.findViewById(R.id.name);
            emailText = (TextView) view.findViewById(com.google.android.gms.R.id.email);
        }

        ImageLoader.ImageListener imageCallback = new ImageLoader.ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                // The bitmap is applied only when the request URL equals boundEmail ignoring case;
                // if either one is empty, nothing is set.
                if (response.getBitmap() != null) {
                    String url = response.getRequestUrl();
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(boundEmail) && url.equalsIgnoreCase(boundEmail)) {
                        avatar.setImageBitmap(toCircleBitmap(response.getBitmap()));
                    }

                }
            }
        };
    }
}
