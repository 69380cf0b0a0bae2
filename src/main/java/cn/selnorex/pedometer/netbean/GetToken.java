/*
 * Holds a server reply made of a result code, a status message, a server time and a data string.
 * The fields are readable only through getters, and the class is passed between Android components
 * as a Parcelable.
 */
package cn.selnorex.pedometer.netbean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 获取Token的返回数据
 */
public class GetToken implements Parcelable {

    /**
     * 返回结果码
     */
    private int result;

    /**
     * 返回状态描述
     */
    private String message;

    /**
     * 服务器时间
     */
    private long servertime;

    /**
     * 反馈数据
     */
    private String data;

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public long getServertime() {
        return servertime;
    }

    public String getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in GetToken(Parcel); changing one without the
        // other shifts every later field onto the wrong value.
        dest.writeInt(this.result);
        dest.writeString(this.message);
        dest.writeLong(this.servertime);
        dest.writeString(this.data);
    }

    public GetToken() {
    }

    protected GetToken(Parcel in) {
        this.result = in.readInt();
        this.message = in.readString();
        this.servertime = in.readLong();
        this.data = in.readString();
    }

    /**
     * Android calls CREATOR to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Creator<GetToken> CREATOR = new Creator<GetToken>() {
        @Override
        public GetToken createFromParcel(Parcel source) {
            return new GetToken(source);
        }

        @Override
        public GetToken[] newArray(int size) {
            return new GetToken[size];
        }
    };
}
