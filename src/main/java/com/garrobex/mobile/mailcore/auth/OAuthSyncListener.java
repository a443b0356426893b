package com.garrobex.mobile.mailcore.auth;

import com.garrobex.mobile.mailcore.credentials.CredentialProvider;

/**
 * A credential provider that also hands out OAuth tokens. A null email asks for the token of the
 * primary account.
 */
public interface OAuthSyncListener extends CredentialProvider {

    String getImapToken(String email);

    String getAuthToken(String email);
}
