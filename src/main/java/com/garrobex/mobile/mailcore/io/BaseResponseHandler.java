/*
 * Base class for handlers that turn a server response into content-provider batch operations and a
 * recorded ResponseStatus. applyResponse and applyArrayResponse call the overridable build
 * methods, then apply the batch under `authority`. They wrap parse and read failures in
 * ServiceException and batch failures in RuntimeException. The validate and update methods each
 * overwrite the shared `status` field, which getStatus reads afterwards. Most of the validate
 * methods throw ServerException for a fixed set of authentication-related codes. The base build
 * methods return empty lists and handleJsonObject returns null, so subclasses supply the real
 * work.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.ErrorReporter;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseResponseHandler {

	protected final String authority;
	protected Bundle extras = new Bundle();
	private int defaultCode = 200;
	/**
	 * Null until a validate or update method runs; each call replaces it, so getStatus reports
	 * only the most recent response.
	 */
	protected ResponseStatus status = null;

	/**
	 * Set by handleJsonObject from an "error" object; a later response without an error does not
	 * clear it.
	 */
	protected ServerStatus serviceError;

	/**
	 * Non-static inner class, so every instance needs an enclosing handler; createStatus builds
	 * one from inside the handler.
	 */
	public class ResponseStatus {
		private boolean success = false;
		private String message;
		private String errorCode;
		private String detailCode;

		public ResponseStatus(boolean success, String message, String errCode) {
			this(success, message, errCode, "");
		}

		public ResponseStatus(boolean value, String message, String errCode, String detailCode) {

			setSuccess(value);
			setMessage(message);
			setErrorCode(errCode);
			setDetailCode(detailCode);

			// A failure with no code gets "ERR000", so callers always see a code on failure;
			// parseErrorCode turns it into "000".
			if(!value && TextUtils.isEmpty(errCode)) {
				setErrorCode("ERR000");
			}
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public String getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(String errorCode) {
			this.errorCode = errorCode;
		}

		public String getDetailCode() {
			return detailCode;
		}

		public void setDetailCode(String detailCode) {
			this.detailCode = detailCode;
		}

		/**
		 * Case-insensitive; a status whose own code is null or empty never matches.
		 */
		protected boolean matchesErrorCode(String errCode) {
			return !TextUtils.isEmpty(errorCode) ? errorCode.equalsIgnoreCase(errCode) : false;
		}

	}

	public BaseResponseHandler(String authority)
	{
		this.authority = authority;
	}

	/**
	 * The default builds no operations, so applyResponse applies an empty batch unless a subclass
	 * overrides this.
	 */
	public ArrayList<ContentProviderOperation> buildOperations(String body, ContentResolver resolver) throws XmlPullParserException, IOException, JSONException, ServerException
	{
		return new ArrayList<ContentProviderOperation>();
	}
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray results, ContentResolver resolver) throws XmlPullParserException, IOException, JSONException, ServerException
	{
		return new ArrayList<ContentProviderOperation>();
	}

	/*
	 * Records a service error found in the response, if any.
	 * 
	 * @return null
	 * 
	 * @modifies serviceError
	 */

	public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject resultObject, ContentResolver resolver) throws XmlPullParserException, IOException, JSONException
	{
		if(resultObject != null) {
			JSONObject response = resultObject.optJSONObject("response");
			if(response != null) {
				// Inside a "response" wrapper the error is read only when there is no "data"
				// object; without the wrapper the top-level "error" is used.
				if(response.optJSONObject("data") == null) {
					JSONObject error = response.optJSONObject("error");
					if(error != null) {
						serviceError = ServerStatus.fromJson(error);
					}
				}

			} else {
				JSONObject error = resultObject.optJSONObject("error");
				if(error != null) {
					serviceError = ServerStatus.fromJson(error);
				}

			}

		}

		return null;
	}
	public void applyResponse(String body, ContentResolver resolver) throws ServiceException, ServerException {
		try {
			ArrayList<ContentProviderOperation> list = buildOperations(body, resolver);
			// Checked batch failures (RemoteException, OperationApplicationException) are rethrown
			// unchecked below, unlike parse failures.
			resolver.applyBatch(authority, list);
		}
		catch(ServiceException s) {
			throw s;
		}
		catch(XmlPullParserException x) {
			throw new ServiceException("Problem parsing XML response", x);
		}
		catch(JSONException j) {
			throw new ServiceException("Problem parsing JSON response", j);
		}
		catch(IOException n) {
			throw new ServiceException("Problem reading response", n);
		}
		catch(RemoteException r) {
			throw new RuntimeException("Problem applying batch operation", r);
		}
		catch(ServerException s) {
			throw s;
		}
		catch(OperationApplicationException r) {
			throw new RuntimeException("Problem applying batch operation", r);
		}

	}

	public void applyArrayResponse(JSONArray results, ContentResolver resolver) throws ServiceException, ServerException {
		try {
			ArrayList<ContentProviderOperation> list = buildOperationsFromArray(results, resolver);

			// Status is recorded from the first element before the batch runs, so it reflects the
			// response even if applyBatch then throws.
			updateStatusFromArray(results);

			resolver.applyBatch(authority, list);
		}
		catch(ServiceException s) {
			throw s;
		}
		catch(XmlPullParserException x) {
			throw new ServiceException("Problem parsing XML response", x);
		}
		catch(JSONException j) {
			throw new ServiceException("Problem parsing JSON response", j);
		}
		catch(IOException n) {
			throw new ServiceException("Problem reading response", n);
		}
		catch(RemoteException r) {
			throw new RuntimeException("Problem applying batch operation", r);
		}
		catch(ServerException s) {
			throw s;
		}
		catch(OperationApplicationException r) {
			throw new RuntimeException("Problem applying batch operation", r);
		}

	}

	public void applyJsonResponse(JSONObject resultObject) throws ServiceException
	{
		try {
			// The resolver is passed as null, so an override of handleJsonObject reached through
			// this path must not use it; its return value is ignored.
			handleJsonObject(resultObject, null);
			updateStatus(resultObject);
		}
		catch(ServiceException s) {
			throw s;
		}
		catch(JSONException j) {
			throw new ServiceException("Problem parsing JSON response", j);
		}
		catch(XmlPullParserException x) {
			throw new ServiceException("Problem parsing XML response", x);
		}
		catch(IOException n) {
			throw new ServiceException("Problem reading response", n);
		}
	}

	/**
	 * An IOException subtype carrying a server error code, which is "0" when none is given.
	 */
	public static class ServiceException extends IOException {

		private String errorCode;

		public ServiceException(String message, Throwable caused, String errCode) {
			super(message, caused);
			errorCode = errCode;
		}

		public ServiceException(String message) {
			this(message, null, "0");
		}

		public ServiceException(String message, Throwable caused) {
			this(message, caused, "0");
		}

		@Override
		public String toString() {

			return getCause() != null ? getLocalizedMessage() + ": " + getCause() : getLocalizedMessage();
		}

		public String getErrorCode()
		{
			return errorCode;
		}
	}

	/**
	 * Examples: "ERR401" gives "401", "6:18012" gives "18012", "a:b:c" or an empty string gives
	 * "0".
	 */
	public static String parseErrorCode(String errCode) {

		String msg = "0";
		if(!TextUtils.isEmpty(errCode)) {
			if(errCode.contains("ERR")) {
				msg = errCode.substring(3);
			}
			else {

				final String[] args = errCode.split(":");

				if(args != null && args.length == 2) {

					msg = args[1];
				}

			}
		}

		return msg;

	}

	protected boolean validateResponse(JSONObject resultObject) throws ServerException, JSONException
	{
		// A missing isSuccess counts as failure here, unlike validateResponseDefault.
		boolean isSuccess = resultObject.optBoolean("isSuccess", false);
		String errCode = "200";
		String errMsg = "";

		if(!isSuccess) {
			// Handle and track JAS errors
			Logger2.error("isValidResponse(), json", resultObject.toString(2));
			// The parsed code is stored, so "6:18012" becomes "18012"; that is why the last check
			// below tests the raw errCode field.
			errCode = parseErrorCode(resultObject.optString("errCode"));
			errMsg = resultObject.optString("error");

			// Tracking JAS error
			ErrorReporter.getInstance().logEvent("jas_error", errCode);

		}

		// Update recent status.
		status = new ResponseStatus(isSuccess, errMsg, errCode);

		// The status is recorded before this throw, so a caller catching ServerException can still
		// read getStatus.
		if(errCode.equals("400") || errCode.equals("401") || errCode.equals("403")
				|| errCode.equals("3107") || errCode.equals("3108")
				|| !isSuccess && resultObject.optString("errCode").equals("6:18012"))
			throw new ServerException("Authentication required", errCode, errMsg);

		return isSuccess;

	}
	/**
	 * Validates a JSON response, treating a missing isSuccess field as success.
	 */
	protected boolean validateResponseDefault(JSONObject resultObject) throws ServerException, JSONException
	{
		// Defaults to true, so a body without isSuccess is accepted; everything else matches
		// validateResponse.
		boolean isSuccess = resultObject.optBoolean("isSuccess", true);
		String errCode = "200";
		String errMsg = "";

		if(!isSuccess) {
			Logger2.error("isValidResponse, json", resultObject.toString(2));
			errCode = parseErrorCode(resultObject.optString("errCode"));
			errMsg = resultObject.optString("error");

			// Tracking JAS error
			ErrorReporter.getInstance().logEvent("jas_error", errCode);

		}

		// Update recent status.
		status = new ResponseStatus(isSuccess, errMsg, errCode);

		if(errCode.equals("400") || errCode.equals("401") || errCode.equals("403")
				|| errCode.equals("3107") || errCode.equals("3108")
				|| !isSuccess && resultObject.optString("errCode").equals("6:18012"))
			throw new ServerException("Authentication required", errCode, errMsg);

		return isSuccess;

	}

	/**
	 * Validates a response whose status is held in its "response" object.
	 */
	protected boolean validateCredResponse(JSONObject resultObject) throws ServerException, JSONException
	{

		// getJSONObject throws JSONException when there is no "response" object; success needs
		// statusCode to be exactly "200".
		JSONObject responseObject = resultObject.getJSONObject("response");

		String stCode = responseObject.optString("statusCode");

		String stDetailCode = responseObject.optString("statusDetailCode");

		String stDetailText = responseObject.optString("statusDetailText");

		String stText = responseObject.optString("statusText");

		boolean response = false;

		if(!TextUtils.isEmpty(stCode)) {
			if(stCode.equals("200")) {
				response = true;
			}
		}

		if(!response) {

			// Handle and track JAS errors
			Logger2.error("isValidCredResponse(), json", resultObject.toString(2));

			// Tracking JAS error
			ErrorReporter.getInstance().logEvent("cred_error", stCode);

		}

		// Update recent status.
		status = new ResponseStatus(response, stText, stCode, stDetailCode);

		// The codes are compared as received, with no parseErrorCode step, so "6:18012" is matched
		// directly.
		if(stCode.equals("400") || stCode.equals("401") || stCode.equals("403")
				|| stCode.equals("3107") || stCode.equals("3108")
				|| stCode.equals("6:18012"))
			throw new ServerException("Authentication required", stCode, stText);

		return response;

	}

	/**
	 * Generic validator status method
	 */
	protected boolean validateStatus(boolean response, String errCode, String msg, String json) throws ServerException
	{
		// The caller supplies the outcome and code; the code is compared as given, without
		// parseErrorCode.
		if(!response) {
			Logger2.error("isValidResponse(), json", json);

			// Tracking Service error
			ErrorReporter.getInstance().logEvent("jas_error", errCode);

			// Update recent status.
			status = new ResponseStatus(response, msg, errCode);

			if(errCode.equals("400") || errCode.equals("401") || errCode.equals("403")
					|| errCode.equals("3107") || errCode.equals("3108")
					|| errCode.equals("6:18012"))
				throw new ServerException("Authentication required", errCode, msg);

		}
		else {
			// Update recent status.
			status = new ResponseStatus(response, "", "200");
		}

		return response;
	}

	public ResponseStatus getStatus()
	{
		return status;
	}

	/**
	 * Updates the response status from the first object of the results.
	 * 
	 */
	public void updateStatusFromArray(JSONArray results) {
		// Only the first element is checked; for an empty array optJSONObject(0) is null, and
		// updateStatus(null) records success.
		if(results != null) {
			updateStatus(results.optJSONObject(0));
		}

	}

	/**
	 * Rules: a null object is success; with isSuccess present, a true value or status 200 is
	 * success; without isSuccess, success means no non-empty "error" string. Example:
	 * {"isSuccess":false,"status":200} is success; {"error":"x"} fails with message "x" and code
	 * "ERR000".
	 */
	public void updateStatus(JSONObject object)
	{
		boolean valid = true;
		if(object != null) {
			boolean successField = false;
			try {
				valid = object.getBoolean("isSuccess");
				successField = true;
			}
			catch(JSONException e) {
			}

			if(!successField) {
				String m = null;
				try {
					m = object.getString("error");
				}
				catch(JSONException e) {
				}
				valid = TextUtils.isEmpty(m);
			}
			else {
				// This local shadows the `status` field only inside this block; the assignments
				// after the if refer to the field.
				int status = 200;
				boolean statusField = false;
				try {
					status = object.getInt("status");
					statusField = true;
				}
				catch(JSONException e) {
				}

				// && binds tighter than ||, so this reads valid || (statusField && status == 200).
				valid = valid || statusField && status == 200;
			}
		}

		if(valid)
			status = new ResponseStatus(true, "", "");
		else if(object != null) {
			// Build Error Status
			String code = object.optString("errCode", "");
			String m = object.optString("error", "");
			status = new ResponseStatus(false, m, code);
		}

	}

	/**
	 * Gives callers a status with empty message, error code and detail code.
	 */
	public ResponseStatus createStatus(boolean value) {
		return new ResponseStatus(value, "", "", "");
	}
}
