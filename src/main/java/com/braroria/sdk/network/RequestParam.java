/*
 * Represents one typed request parameter as a name plus a value. Each constructor sets the type
 * tag mType and fills the single value field that matches it. val turns that value into text,
 * URL-encoded or not. bufferGETMethod joins the name with the encoded value for a query string.
 * File parameters hold a path rather than file content, and NetworkManager leaves them out of POST
 * bodies.
 */
package com.braroria.sdk.network;

import java.net.URLEncoder;

/**
 * @file RequestParam.java
 */
public class RequestParam {

	private static final int PROT_PARAM_INT = 0;
	private static final int PROT_PARAM_LONG = 1;
	private static final int PROT_PARAM_FLOAT = 2;
	private static final int PROT_PARAM_STRING = 3;
	private static final int PROT_PARAM_BOOLEAN = 4;
	private static final int PROT_PARAM_FILE = 5;
	private static final int PROT_PARAM_BYTES = 6;

	/**
	 * Decides which value field val reads. The other fields keep their defaults.
	 */
	int mType = PROT_PARAM_INT;
	int mIntValue;
	long mLongValue;
	double mFloatValue;
	String mStringValue;
	boolean mBooleanValue;
	byte[] mByteValue;

	String mName;

	boolean mIsImage = false;

	public RequestParam(String mName, int val) {
		this.mName = mName;
		mType = PROT_PARAM_INT;
		mIntValue = val;
	}

	public RequestParam(String mName, long val) {
		this.mName = mName;
		mType = PROT_PARAM_LONG;
		mLongValue = val;
	}

	public RequestParam(String mName, double val) {
		this.mName = mName;
		mType = PROT_PARAM_FLOAT;
		mFloatValue = val;
	}

	public RequestParam(String mName, boolean val) {
		this.mName = mName;
		mType = PROT_PARAM_BOOLEAN;
		mBooleanValue = val;

	}

	/**
	 * A null value is stored as the literal text "NULL", so val never sees a null string.
	 */
	public RequestParam(String mName, String val) {
		this.mName = mName;
		mType = PROT_PARAM_STRING;
		if (val == null) {
			this.mStringValue = "NULL";
		} else {
			this.mStringValue = val;
		}

	}

	/**
	 * The path shares mStringValue with string params. Only mType tells the two apart.
	 */
	public RequestParam(String mName, String filepath, boolean isImage) {
		this.mName = mName;
		mType = PROT_PARAM_FILE;
		mIsImage = isImage;
		mStringValue = filepath;
	}

	public RequestParam(String mName, byte[] bytes) {
		this.mName = mName;
		mType = PROT_PARAM_BYTES;
		mByteValue = bytes;
	}

	public boolean isInt() {
		return mType == PROT_PARAM_INT;
	}

	public boolean isLong() {
		return mType == PROT_PARAM_LONG;
	}

	public boolean isFloat() {
		return mType == PROT_PARAM_FLOAT;
	}

	public boolean isString() {
		return mType == PROT_PARAM_STRING;
	}

	public boolean isBoolean() {
		return mType == PROT_PARAM_BOOLEAN;
	}

	public boolean isFile() {
		return mType == PROT_PARAM_FILE;
	}

	public boolean isImageFile() {
		return mIsImage;
	}

	public boolean isBytes() {
		return mType == PROT_PARAM_BYTES;
	}

	public int intValue() {
		return mIntValue;
	}

	public double floatValue() {
		return mFloatValue;
	}

	public String stringValue() {
		return mStringValue;
	}

	public boolean booleanValue() {
		return mBooleanValue;
	}

	public byte[] byteValue() {
		return mByteValue;
	}

	/**
	 * Produces text according to mType. For example, int 5 gives "5", and the string "a&b" with
	 * encoding gives "a%26b". A file param returns its path unencoded even when encoding is asked
	 * for. Byte-array params give "". If encoding throws, the empty string is returned.
	 */
	public String val(boolean encodeUTF8) {
		String val = "";
		try {
			if (isString()) {
				if (encodeUTF8) {
					val = URLEncoder.encode(mStringValue, "utf-8");
				} else {
					val = mStringValue;
				}
			} else if (isFloat()) {
				if (encodeUTF8) {
					// Double.toString keeps the decimal part, so 2 is rendered as "2.0".
					val = URLEncoder.encode(new Double(mFloatValue).toString(), "utf-8");
				} else {
					val = new Double(mFloatValue).toString();
				}
			} else if (isInt()) {
				if (encodeUTF8) {
					val = URLEncoder.encode(new Integer(mIntValue).toString(), "utf-8");
				} else {
					val = new Integer(mIntValue).toString();
				}
			} else if (isLong()) {
				if (encodeUTF8) {
					val = URLEncoder.encode(new Long(mLongValue).toString(), "utf-8");
				} else {
					val = new Long(mLongValue).toString();
				}
			} else if (isBoolean()) {
				if (encodeUTF8) {
					val = URLEncoder.encode(new Boolean(mBooleanValue).toString(), "utf-8");
				} else {
					val = new Boolean(mBooleanValue).toString();
				}
			} else if (isFile()) {
				val = mStringValue;
			} else {
				val = new String("");
			}
		} catch (Exception e) {

		}
		return val;
	}

	public String name() {
		return mName;
	}

	/**
	 * Only the value is URL-encoded; the name is appended as is. For example, ("id",7) gives
	 * "id=7".
	 */
	public StringBuffer bufferGETMethod() {
		final StringBuffer buf = new StringBuffer();
		final String val = this.val(true);

		buf.append(mName).append("=").append(val);

		return buf;

	}
}
