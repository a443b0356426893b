/*
 * Shows a list of sender identities, each as a row with a radio button and a styled line of text.
 * Only the row at the position given to the constructor is checked, and -1 checks none. getView
 * reuses convert views through a ViewHolder tag and builds the text from the SenderKey's name and
 * its account's email.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.SenderKey;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;

import java.util.List;

public class AliasAccountAdapter extends ArrayAdapter<SenderKey> {

    private List<SenderKey> accounts;
    private Context context;
    private int layoutResource;
    private int selectedPosition = -1;

    public AliasAccountAdapter(Context context, int resource, int textViewResourceId, int selectedItem, List<SenderKey> objects) {
        super(context, resource, textViewResourceId, objects);

        this.accounts = objects;
        this.context = context;
        this.layoutResource = resource;
        this.selectedPosition = selectedItem;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResource, parent, false);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        holder.radioButton.setChecked(position == selectedPosition);

        SenderKey senderKey = accounts.get(position);
        String accountEmail = senderKey.getAccount().getEmail();
        String alias = senderKey.getName();
        // An empty name falls back to the account email. A name equal to the email ignoring case
        // also counts as no alias, so only the email is shown.
        if (TextUtils.isEmpty(alias)) {
            alias = accountEmail;
        }
        boolean hasAlias = !(alias.equalsIgnoreCase(accountEmail));
        // With an alias the text is alias, space, email, and two spans style it. For a 5-character
        // alias and a 12-character email the text is 18 long: the alias style covers 0..5 and the
        // account style covers 5..18, space included. Without an alias one span covers the whole
        // email.
        String displayText = hasAlias ? alias + " " + accountEmail : alias;
        SpannableString spantext = new SpannableString(displayText);
        spantext.setSpan(new TextAppearanceSpan(getContext(), R.style.default_email_alias), 0, alias.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (hasAlias) {
            spantext.setSpan(new TextAppearanceSpan(getContext(), R.style.default_email_account), alias.length(), displayText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.aliasText.setText(spantext, TextView.BufferType.SPANNABLE);

        BackgroundDrawables.setBackgroundRes(convertView, R.color.mail_purple_color, true);

        return convertView;
    }

    private class ViewHolder {

        TextView aliasText;
        AppCompatRadioButton radioButton;

        ViewHolder(View convertView) {
            aliasText = (TextView) convertView.findViewById(R.id.account_alias_email);
            radioButton = (AppCompatRadioButton) convertView.findViewById(R.id.radio_bt);
        }
    }
}
