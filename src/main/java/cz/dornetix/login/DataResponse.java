/*
 * Holds a response's integer code, message and data string and moves it between Android components
 * through a Parcel. writeToParcel and the Parcel constructor must keep the same field order: code,
 * then message, then data.
 */
package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;

class DataResponse implements Parcelable {
    /**
     * Rebuilds instances from a Parcel through the private constructor; newArray only allocates an
     * array of nulls.
     */
    public static final Parcelable.Creator<DataResponse> CREATOR = new Parcelable.Creator<DataResponse>() {
        @Override // android.os.Parcelable.Creator
        public DataResponse createFromParcel(Parcel obj) {
            return new DataResponse(obj);
        }

        @Override // android.os.Parcelable.Creator
        public DataResponse[] newArray(int size) {
            return new DataResponse[size];
        }
    };
    private int code;
    private String data;
    private String message;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public static DataResponse create(int code, String message, String jsonData) {
        return new DataResponse(code, message, jsonData);
    }

    public DataResponse(int code, String message, String jsonData) {
        this.code = code;
        this.message = message;
        this.data = jsonData;
    }

    public String getData() {
        return this.data;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping message and data in
     * only one place would silently swap their values.
     */
    private DataResponse(Parcel obj) {
        this.code = obj.readInt();
        this.message = obj.readString();
        this.data = obj.readString();
    }

    @Override
    public String toString() {
        // For code 200, message OK and data {} this gives "DataResponse [200: OK], data: {}".
        return "DataResponse [" + this.code + ": " + this.message + "], data: " + this.data;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeInt(this.code);
        parcel.writeString(this.message);
        parcel.writeString(this.data);
    }
}
