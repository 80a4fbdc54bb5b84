/*
 * Declares the host callbacks a script can use for logging, HTTP requests described by JSON
 * options, URL joining, DOM queries, parsing and utility tools.
 */
package com.welrarex.sevennovel.data.myacg;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public interface MyAcgBridge {
    void log(String message);

    String http(String method, String optionsJson) throws JSONException;

    String urlJoin(String base, String relative);

    String dom(String method, int index, String pathOrHtml);

    int parse(String method, String target);

    /**
     * The operation is chosen by the tool string, with up to four string inputs; the declared
     * exceptions are the cipher and digest ones.
     */
    String util(String tool, String input1, String input2, String input3, String input4) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
