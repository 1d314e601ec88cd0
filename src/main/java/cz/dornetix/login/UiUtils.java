/*
 * Static helpers for the login code: modal alert dialogs, a network check, a reversible
 * XOR-and-Base64 string transform, null-aware JSON reads, and a nullable string format for
 * DataOutputStream and DataInputStream. The methods share no state, and each dialog helper builds
 * and shows its dialog at once on the given Context.
 */
package cz.dornetix.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

class UiUtils {

    public static void showMessageDialog(String title, String message, View.OnClickListener onClickListener, Context context) {
        showDialogWithButtons(title, message, context.getString(android.R.string.ok), onClickListener, null, null, context);
    }

    /**
     * Returns true when the active network is connected or still connecting, and false when there
     * is no ConnectivityManager or no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                available = true;
            }
        }
        return available;
    }

    /**
     * Neither the back key nor an outside tap can dismiss the dialog, so only its buttons close
     * it. A null label leaves that button out, and a null listener makes the button just close the
     * dialog. Listeners receive a null View.
     */
    public static void showDialogWithButtons(String title, String message, String positiveButton, View.OnClickListener onPositiveClick, String negativeButton, View.OnClickListener onNegativeClick, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_CNCLogin_Dialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, (dialogInterface, i) -> onPositiveClick(onPositiveClick, dialogInterface, i));
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, (dialogInterface, i) -> onNegativeClick(onNegativeClick, dialogInterface, i));
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void onNegativeClick(View.OnClickListener onClickListener, DialogInterface dialogInterface, int i) {
        if (onClickListener != null) {
            onClickListener.onClick(null);
        }
    }

    /**
     * XORs each byte of the string's default-charset encoding with a character of password, then
     * Base64-encodes the result. decodeXor applies the same XOR after Base64 decoding, so the two
     * round-trip when given the same password.
     */
    public static String encodeXor(String source, String password) {
        byte[] sourceBytes = source.getBytes();
        byte[] crypted = new byte[sourceBytes.length];
        for (int i = 0; i < sourceBytes.length; i++) {
            crypted[i] = (byte) ((sourceBytes[i] & 255) ^ password.charAt(i % (password.length() - 1)));
        }
        return Base64.encodeToString(crypted, Base64.DEFAULT);
    }

    private static void onPositiveClick(View.OnClickListener onClickListener, DialogInterface dialogInterface, int i) {
        if (onClickListener != null) {
            onClickListener.onClick(null);
        }
    }

    public static String decodeXor(String base64, String password) {
        try {
            byte[] sourceBytes = Base64.decode(base64, Base64.DEFAULT);
            ByteArrayOutputStream decryptedStream = new ByteArrayOutputStream();
            for (int i = 0; i < sourceBytes.length; i++) {
                decryptedStream.write((sourceBytes[i] & 255) ^ password.charAt(i % (password.length() - 1)));
            }
            decryptedStream.close();
            return decryptedStream.toString();
        } catch (Exception e) {
            // Any failure, such as invalid Base64, yields null instead of an exception.
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getJsonString(JSONObject jsonObject, String key) {
        return getJsonStringOrDefault(jsonObject, key, null);
    }

    /**
     * isNull is true both for a missing key and for a JSON null, so either case gives def. Other
     * values, numbers included, come back from optString as their string form.
     */
    public static String getJsonStringOrDefault(JSONObject jsonObject, String key, String def) {
        if (jsonObject.isNull(key)) {
            return def;
        }
        return jsonObject.optString(key, def);
    }

    /**
     * Writes a marker byte 1 followed by writeUTF text, or a lone 0 for null, so
     * readNullableString can tell null from an empty string.
     */
    public static void writeNullableString(String str, DataOutputStream dataOutputStream) throws IOException {
        if (str != null) {
            dataOutputStream.writeByte(1);
            dataOutputStream.writeUTF(str);
            return;
        }
        dataOutputStream.writeByte(0);
    }

    public static String readNullableString(DataInputStream dataInputStream) throws IOException {
        // Any marker other than 1 reads as null. Reads must follow the same order as the writes,
        // or the stream falls out of step.
        if (dataInputStream.readByte() == 1) {
            return dataInputStream.readUTF();
        }
        return null;
    }
}
