/*
 * Turns a hex string back into text. Hex digit pairs become bytes, the bytes are read as a String
 * in the platform charset, and each char is XORed with the char at the same position, modulo its
 * length, in a fixed key string. bytes2HexStr does the reverse of the hex step, producing
 * lowercase hex.
 */
package com.calvinex.guangzi.common;

import android.text.TextUtils;

public class Aes {


    public static byte[] hexStr2Bytes(String hex) {
        // An empty string gives null; for an odd length the last digit is dropped, because length
        // / 2 truncates.
        if(hex.length() < 1)
            return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0;  i < hex.length() / 2; i++) {
            int high = Integer.parseInt(hex.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(hex.substring(i * 2 + 1, i * 2 + 2), 16);
            // For example "3f" gives high 3 and low 15, so 3 * 16 + 15 = 63.
            bytes[i] = (byte)(high * 16 + low);
        }
        return bytes;
    }

    public static String bytes2HexStr(byte[] bytes){
        if((bytes == null) || (bytes.length == 0))
            return null;
        StringBuffer buffer = new StringBuffer();
        for( int i = 0;i < bytes.length;i++){
            // Values below 16 get a leading "0" so that each byte is always two digits, e.g. 0x0a
            // becomes "0a" rather than "a".
            if((bytes[i] & 0xFF) < 16){
                buffer.append("0");
            }
            buffer.append(Long.toHexString(bytes[i] & 0xFF));
        }
        return buffer.toString();
    }

    public static String xor(String text){
        String result = "";
        char[] chars = text.toCharArray();
        char[] keyChars = "Gz4h7Q2mXc9LpV1sKe6TbN3wRf8YuJ0aDi5OqHt2ZxMg".toCharArray();
        for( int i = 0;i < chars.length;i++){
            // Running xor twice with the same key returns the input, because each char is XORed
            // with the same key char both times.
            result = result + (char)(chars[i] ^ keyChars[(i % keyChars.length)]);
        }
        return result;
    }

    public static String decrypt(String content) { //DeCode
        if(TextUtils.isEmpty(content))
            return null;
        byte[] bytes;
        try{
            // A non-hex digit makes Integer.parseInt throw NumberFormatException, which is turned
            // into a null result here.
            bytes = hexStr2Bytes(content);
        }catch(Exception ex) {
            return null;
        }
        if(bytes == null)
            return null;
        return xor(new String(bytes));
    }

}
