/*
 * Forwards the data URI of the intent that launched it to AuthorizationManagementActivity, then
 * finishes itself right away.
 */
package com.garrobex.mobile.mail.ui.signin;

import android.os.Bundle;

import com.garrobex.mobile.mail.ui.BaseActivity;

public class AuthorizationRedirectActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startActivity(AuthorizationManagementActivity.createIntent(this, getIntent().getData()));
    finish();
  }
}
