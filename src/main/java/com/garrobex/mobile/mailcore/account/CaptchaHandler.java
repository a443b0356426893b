package com.garrobex.mobile.mailcore.account;

import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.credentials.CaptchaListener;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;

/**
 * Queues the ids of accounts that need a captcha and shows one at a time. captchaShowing stays
 * true until the queue empties or an account is not authenticated.
 */
public class CaptchaHandler {
	/** The error code of a server answer that asks for a captcha. */
	public static final String ERROR_CODE = "131";
	/** The page a passed captcha leads on to. */
	public static final String PASSED_URL = "http://challenge.mailservice.example/CRAM/en/us/Spam/congrats.htm";

	ArrayList<Integer> pendingAccountIds = new ArrayList<Integer>();
	private boolean captchaShowing;
	MailProvider mailCore;

	public CaptchaHandler(MailProvider mc) {
		mailCore = mc;
	}

	public void dismiss(int accountId) {
		removeAccount(accountId);
		showNextCaptcha();
	}

	synchronized void removeAccount(int accountId) {
		if (pendingAccountIds.contains(accountId)) {
			// Removes by position, because passing the int id straight to remove would treat it as
			// an index.
			pendingAccountIds.remove(pendingAccountIds.indexOf(accountId));
		}
	}

	int peekNextAccountId() {
		return pendingAccountIds.size() > 0 ? pendingAccountIds.get(0) : -1;
	}

	synchronized void showNextCaptcha() {
		if (pendingAccountIds.size() > 0) {
			int peekedAccountId = peekNextAccountId();
			Account account = mailCore.getAccountManager2().findAccountById(peekedAccountId);

			if (account != null) {
				captchaShowing = true;
				showCaptcha(account);
			} else {
				// Accounts that are no longer known are dropped and the next id is tried.
				pendingAccountIds.remove(Integer.valueOf(peekedAccountId));
				showNextCaptcha();
			}
		} else {
			captchaShowing = false;
		}
	}

	/**
	 * Queues the captcha of an account by id, as addCaptchaRequest does.
	 */
	public boolean startCaptchaFlow(int accountId) {
		return addCaptchaRequest(mailCore.getAccountManager2().findAccountById(accountId));
	}

	/**
	 * Returns false only for a null account. An id that is already queued is not added again.
	 */
	public synchronized boolean addCaptchaRequest(Account account) {
		boolean queueAdded = true;
		if (account != null) {
			if (!pendingAccountIds.contains(account.getAccountId())) {

				pendingAccountIds.add(account.getAccountId());

				if (!captchaShowing) {
					captchaShowing = true;
					showCaptcha(account);
				}
			}

		} else {
			queueAdded = false;
		}
		return queueAdded;
	}

	void showCaptcha(final Account account) {
		Logger2.debug("CaptchaHandler", "Show Captcha");
		if (account != null) {
			captchaShowing = true;

			mailCore.getSyncListener().fetchCaptchaUrl(new CaptchaListener() {

				@Override
				public void onSuccess(String captchaUrl) {
					Logger2.debug("CaptchaHandler", "Show Captcha:onResponse");
					mailCore.submitCaptcha(account.getAccountId(), captchaUrl);
				}

				@Override
				public void onError(String errorCode, String errorString) {
					// A failed request moves on to the next queued captcha.
					removeAccount(account.getAccountId());
					showNextCaptcha();
				}

				@Override
				public void onNotAuthenticated() {
					removeAccount(account.getAccountId());
					captchaShowing = false;
				}
			}, account.getRefreshToken(), account, mailCore.getLocale());
		}
	}

}
