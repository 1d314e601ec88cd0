package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;

class DataResponse2 implements Parcelable {
    public static final Parcelable.Creator<DataResponse2> CREATOR = new Parcelable.Creator<DataResponse2>() {
        @Override // android.os.Parcelable.Creator
        public DataResponse2 createFromParcel(Parcel obj) {
            return new DataResponse2(obj);
        }

        @Override // android.os.Parcelable.Creator
        public DataResponse2[] newArray(int size) {
            return new DataResponse2[size];
        }
    };
    private int code;
    private String data;
    private String message;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public static DataResponse2 create(int code, String str, String jsonData) {
        return new DataResponse2(code, str, jsonData);
    }

    public DataResponse2(int code, String str, String jsonData) {
        this.code = code;
        this.message = str;
        this.data = jsonData;
    }

    public String getData() {
        return this.data;
    }

    private DataResponse2(Parcel obj) {
        this.code = obj.readInt();
        this.message = obj.readString();
        this.data = obj.readString();
    }

    @Override
    public String toString() {
        return "DataResponse [" + this.code + ": " + this.message + "], data: " + this.data;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeInt(this.code);
        parcel.writeString(this.message);
        parcel.writeString(this.data);
    }
}
