/*
 * Holds the signed-in user's profile and converts it to and from three forms: the user-info JSON
 * from login, a compact encoded string, and an Android Parcel. The id and email are fixed at
 * creation. Names and avatar can later be replaced from JSON, and the display name is recomputed
 * from the first and last name whenever they change. The encoded string is a gzip-compressed
 * DataOutputStream record, encoded as Base64 and then passed through UiUtils.encodeXor with a key
 * from StringConstants. fromEncodedString undoes these steps in reverse order and rejects records
 * without an id or email.
 */
package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class CNCUser implements Parcelable {
    
    private final String id;
    private final String email;
    private String firstName;
    private String lastName;
    private String fullName;
    private String nickname;
    private String avatarUrl;

    /**
     * Only 1 counts as validated; -1 is the unknown default.
     */
    private int validateStatus = -1;
    
    private CNCUser(String id, String email, String firstName, String lastName, String nickname, String avatarUrl) {
        this.id = id;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        updateFullName();
    }
    
    /**
     * Joins the non-empty names with one space. "Ann" and "Lee" give "Ann Lee"; "Ann" alone gives
     * "Ann " trimmed to "Ann"; two empty names give null, not an empty string.
     */
    private void updateFullName() {
        String fullName = "";
        
        if (!TextUtils.isEmpty(firstName)) {
            fullName += firstName + " ";
        }
        
        if (!TextUtils.isEmpty(lastName)) {
            fullName += lastName;
        }
        
        this.fullName = TextUtils.isEmpty(fullName) ? null : fullName.trim();
    }
    
    /**
     * Update the names and avatar from JSON data
     * 
     * @param json JSON data
     */
    public void updateFromJson(JSONObject json) {
        try {
            // Fields are assigned one at a time. If a call throws partway, the earlier fields keep
            // their new values and the full name is not recomputed.
            firstName = UiUtils.getJsonString(json, "given_name");
            lastName = UiUtils.getJsonString(json, "family_name");
            avatarUrl = UiUtils.getJsonString(json, "picture");
            // The nickname is cleared because this update reads none from the JSON.
            nickname = null;
            updateFullName();
        } catch (Exception ignored) { }
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Get the user's email
     * 
     * @return email
     */
    public String getEmail() {
        return email;
    }

    /**
     * Get the user's first name
     *
     * @return first name
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Get the user's id
     * 
     * @return user id
     */
    public String getId() {
        return id;
    }

    /**
     * Get the user's last name
     *
     * @return last name
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Get the user's full name
     *
     * @return concatenation of first and last name
     */
    public String getName() {
        return fullName;
    }

    /**
     * Get user's nickname.
     * This might be null.
     *
     * @return nickname
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * @return <code>1</code> if validated, <code>-1</code> when unknown
     */
    public int getValidateStatus() {
        return validateStatus;
    }

    /**
     * @return <code>true</code> if current user is validated
     */
    public boolean isValidated() {
        return validateStatus == 1;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Serializes the user data into an encoded string.
     */
    public String toEncodedString() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(new GZIPOutputStream(baos));
            // The version byte is written first; fromEncodedString reads it and discards it.
            dos.writeByte(0); // store version
            // writeUTF throws on a null id or email, which leads to the null return below.
            dos.writeUTF(id);
            dos.writeUTF(email);
            // Optional fields go through the UiUtils helpers so that null values survive the round
            // trip. The read side must use the matching helper, in the same order.
            UiUtils.writeNullableString(firstName, dos);
            UiUtils.writeNullableString(lastName, dos);
            UiUtils.writeNullableString(nickname, dos);
            UiUtils.writeNullableString(avatarUrl, dos);
            dos.flush();
            // Closing finishes the gzip stream and writes its trailer. Taking the bytes before
            // this would give an incomplete stream.
            dos.close();

            String value = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            // The XOR is applied to the Base64 text, so decoding must undo it before Base64
            // decoding.
            value = UiUtils.encodeXor(value, StringConstants.getValue());

            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Used for deserialization from the encoded string.
     * @param value Encoded user data
     * @return User object if data decoding is successful, <code>null</code> otherwise.
     */
    public static CNCUser fromEncodedString(String value) {
        CNCUser user = null;
        if (value != null) {
            try {
                // Undoes the steps in reverse: XOR first, then Base64, then gzip, then reads the
                // fields in the order they were written.
                value = UiUtils.decodeXor(value, StringConstants.getValue());
                byte[] data = Base64.decode(value, Base64.DEFAULT);

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(new GZIPInputStream(bais));

                // The version is read only to advance the stream; its value is not checked.
                dis.readUnsignedByte(); // store version
                String id = dis.readUTF();
                String email = dis.readUTF();
                String firstName = UiUtils.readNullableString(dis);
                String lastName = UiUtils.readNullableString(dis);
                String nickname = UiUtils.readNullableString(dis);
                String avatarUrl = UiUtils.readNullableString(dis);

                // A record that lacks an id or email gives null instead of a user.
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(email)) {
                    user = new CNCUser(id, email, firstName, lastName, nickname, avatarUrl);
                }

                // This line is skipped when a read throws, and null is returned.
                dis.close();
            } catch (Exception ignored) {
            }
        }
        return user;
    }

    public static CNCUser fromJson(JSONObject json) {
        try {
            // The id and email are required: getString throws when either is missing, and the
            // method returns null. The other fields are optional.
            String id = json.getString("sub");
            String email = json.getString("email");
            String firstName = UiUtils.getJsonString(json, "given_name");
            String lastName = UiUtils.getJsonString(json, "family_name");
            String picture = UiUtils.getJsonString(json, "picture");

            return new CNCUser(id, email, firstName, lastName, null, picture);
        } catch (Exception e) {
            return null;
        }
    }

    // region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor. The full name is not written but
        // recomputed on read, and validateStatus is not written.
        dest.writeString(id);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(nickname);
        dest.writeString(avatarUrl);
    }

    public static final Parcelable.Creator<CNCUser> CREATOR = new Parcelable.Creator<CNCUser>() {
        public CNCUser createFromParcel(Parcel in) {
            return new CNCUser(in);
        }

        public CNCUser[] newArray(int size) {
            return new CNCUser[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel wrote them.
     */
    public CNCUser(Parcel in) {
        id = in.readString();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        nickname = in.readString();
        avatarUrl = in.readString();
        updateFullName();
    }

    // endregion
}
