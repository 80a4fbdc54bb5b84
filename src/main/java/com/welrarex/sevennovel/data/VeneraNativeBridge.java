/*
 * Declares the calls a script engine can make on the host: settings and data storage, login state,
 * hashing, cipher conversion, HTTP fetches, HTML parsing and selection, random values and cookies.
 * The names match those NativeBridgeGuard stubs or checks against its allowlist.
 */
package com.welrarex.sevennovel.data;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public interface VeneraNativeBridge {
    /**
     * Returns nothing, which is why the guard answers null for it.
     */
    void saveDefault(String keyType, String key, String value);

    String loadSetting(String keyType, String key);

    String loadData(String dataPath, String key);

    /**
     * saveData, deleteData and isLogged return boolean, matching the guard's false stub.
     */
    boolean saveData(String dataPath, String key, String value);

    boolean deleteData(String dataPath, String key);

    boolean isLogged();

    /**
     * The input is Base64 text, and IOException is declared alongside the digest's
     * NoSuchAlgorithmException.
     */
    String sha256(String base64ToHash) throws IOException, NoSuchAlgorithmException;

    String sha512(String base64ToHash) throws IOException, NoSuchAlgorithmException;

    String convert(String value, String inputType, String outputType, String keyBase64, boolean isEncrypt, int modeIndex, boolean blockSizeIndexIgnored)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    /**
     * The CBC variant takes a Base64 IV as well as data and key; aesDecryptEcb below takes none.
     */
    String aesDecryptCbc(String base64Data, String base64Key, String base64Iv)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    String aesDecryptEcb(String base64Data, String base64Key)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    String fetchBytes(String method, String url) throws IOException;

    /**
     * Headers are passed as JSON text, which is why JSONException is declared.
     */
    String request(String method, String url, String headersJson, String body, String dataType) throws JSONException;

    String html(String html);

    String randomUUID();

    int randomInt(int min, int max);

    /**
     * The four cookie methods are all stubbed by the guard: getCookies answers the JSON text "[]"
     * and cookie the text "null".
     */
    void setCookies(String urlStr, String urlCookiesJson) throws IOException, JSONException;

    String getCookies(String url) throws IOException, JSONException;

    void deleteCookies(String url) throws IOException, JSONException;

    String cookie(String url) throws IOException, JSONException;

    String md5(String b64) throws IOException, NoSuchAlgorithmException;

    String sha1(String b64) throws IOException, NoSuchAlgorithmException;

    String hmac(String base64Data, String base64Key, String hashName) throws IOException, InvalidKeyException, NoSuchAlgorithmException;

    String select(String html, String expr) throws JSONException;
}
