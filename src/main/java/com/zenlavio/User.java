/*
 * Keeps the signed-in user's email and an AES-encrypted, Base64-encoded token in the private
 * "USER" shared preferences, and checks that token with the server. createLoginSession writes both
 * values, getUserDetails reads them back and decrypts the token, and isLoggedIn posts the
 * decrypted token and reports the server's answer through a VolleyCallback. encrypt and decrypt
 * both get their key from generateKey, so stored tokens stay readable only while both use the same
 * derivation. logoutUser and reset both wipe the store; only logoutUser also opens the login
 * screen.
 */
package com.zenlavio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    SharedPreferences preferences;
    Context context;
    SharedPreferences.Editor editor;
    int mode=Context.MODE_PRIVATE;
    private static final String PREF_NAME="USER";
    public User(Context context){
        this.context=context;
        Log.d("debug","called");
        // One editor is made per User and shared by every write; changes become visible to readers
        // only after commit.
        preferences=this.context.getSharedPreferences(PREF_NAME,mode);
        editor=preferences.edit();
    }
    /**
     * Reverses encrypt: Base64-decodes the stored text and decrypts it with the same derived key.
     * Malformed input or a wrong key throws, and callers catch that.
     */
    private String decrypt(String enc) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String secret="";
        SecretKeySpec key = generateKey(secret);
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decodedValue = Base64.decode(enc, Base64.DEFAULT);
        byte[] decryptedVal = c.doFinal(decodedValue);
        return new String(decryptedVal);
    }

    /**
     * Encrypts the token's default-charset bytes. Base64.DEFAULT output may contain line breaks,
     * which Base64.decode in decrypt accepts.
     */
    private String encrypt(String valueToEnc) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String secret="";
        SecretKeySpec key = generateKey(secret);
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encValue = c.doFinal(valueToEnc.getBytes());
        return Base64.encodeToString(encValue, Base64.DEFAULT);
    }

    /**
     * SHA-256 always yields 32 bytes, so any password length gives a 256-bit AES key.
     */
    private SecretKeySpec generateKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = password.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        return new SecretKeySpec(key, "AES");
    }

    public static final String KEY_EMAIL="email";
    public static final String KEY_TOKEN="token";

    /**
     * If encryption throws, only the email is saved, and commit still runs. commit is synchronous,
     * so the values are on disk when this returns.
     */
    public void createLoginSession(String email,String token){
        editor.putString(KEY_EMAIL,email);
        try {
            editor.putString(KEY_TOKEN,encrypt(token));
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.commit();
    }
    /**
     * With no stored email, the token is reported as null without decrypting. If decrypting fails,
     * including when no token was stored, the token entry is left out, so get(KEY_TOKEN) still
     * yields null.
     */
    public HashMap<String,String> getUserDetails(){
        HashMap<String,String> details=new HashMap<>();
        details.put(KEY_EMAIL,preferences.getString(KEY_EMAIL,null));

        if(preferences.getString(KEY_EMAIL,null)==null){
            details.put(KEY_TOKEN,null);
            return details;
        }
        try {
            details.put(KEY_TOKEN,decrypt(preferences.getString(KEY_TOKEN,null)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return details;
    }
    /**
     * Returns at once; the result reaches the callback later from Volley. It gets false on a
     * network error or when "success" is missing or not boolean. A null token makes JSONObject.put
     * drop the key, so the body is then empty.
     */
    public void isLoggedIn(final VolleyCallback callback){
        JSONObject jsonbody=new JSONObject();
        try {
            Log.i("token match", "isLoggedIn");
            jsonbody.put("token",getUserDetails().get(KEY_TOKEN));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, APIURL.url + "auth/verify/token", jsonbody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("API vote", "\nonResponse: " + response );
                try {
                    callback.onSuccess(response.getBoolean("success"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onSuccess(false);
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                callback.onSuccess(false);
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                // Replaces the default headers with an empty map, so no extra headers are sent.
                return Collections.emptyMap();
            }
        };
        APIURL.queue(context).add(jsonObjectRequest);

    }
    public void logoutUser(){
        editor.clear();
        editor.commit();
        // CLEAR_TOP removes screens stacked above an existing LoginSignUp. NEW_TASK lets
        // startActivity work when context is not an Activity.
        Intent intent=new Intent(context,LoginSignUp.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * Clears email and token like logoutUser, but stays on the current screen.
     */
    public void reset(){
        editor.clear();
        editor.commit();
    }
}
