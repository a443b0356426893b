package com.garrobex.mobile.mail.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ImageUrlSigner {

    protected String clientId = "YOUR_CLIENT_ID";
    protected String signingKey = "YOUR_SIGNING_KEY";

    /** Builds a signed image url for the image service, cropped to a centered thumbnail.
     * @param imageUri URL of the image to retrieve
     * @param width width of the thumbnail
     * @param height height of the thumbnail
     * @return the signed url
     */
    public String buildImageUrl(String imageUri, int width, int height)
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException {
        // The signature covers the percent-encoded image_uri and thumbnail values. The returned
        // URL carries image_uri percent-encoded and thumbnail unencoded.
        String thumbnail = "thumbnail=" + URLEncoder.encode(width + "," + height + ",center","UTF-8") ;

        String signature = "";
        signature = signQuery("image_uri=" + URLEncoder.encode(imageUri, "UTF-8") + "&" + thumbnail);

        thumbnail = "&thumbnail=" + width + "," + height + ",center";

        return "https://img.example/images/dims?" + "image_uri="
                + URLEncoder.encode(imageUri, "UTF-8") + thumbnail
                + "&client=" + this.clientId + "&signature=" + signature;
    }

    /**
     * The HMAC-SHA1 key is the lowercase hex SHA-512 of signingKey. The signature is lowercase hex
     * of the HMAC over parameters.
     */
    protected String signQuery(String parameters) throws InvalidKeyException, NoSuchAlgorithmException{
        MessageDigest shaDigest = MessageDigest.getInstance("SHA-512");
        shaDigest.update(signingKey.getBytes());
        byte [] messageDigest = shaDigest.digest();

        Mac sha1_HMAC = Mac.getInstance("HmacSHA1");
        StringBuffer sb = toHex(messageDigest);
        SecretKeySpec secret_key = new SecretKeySpec(sb.toString().getBytes(), "HmacSHA1");
        sha1_HMAC.init(secret_key);
        return toHex(sha1_HMAC.doFinal(parameters.getBytes())).toString();

    }

    private StringBuffer toHex(byte [] array){
        StringBuffer buffer = new StringBuffer();
        for(int x = 0; x < array.length; ++x){
            // The mask prevents sign extension, so byte −1 becomes "ff", not "ffffffff".
            String hex = Integer.toHexString(((int) array[x]) & 0xFF);
            // Single-digit values are padded, so 0x0A becomes "0a" and every byte takes two
            // characters.
            while (hex.length() < 2) {
                hex = "0" + hex;
            }
            buffer.append(hex);
        }
        return buffer;
    }
}
