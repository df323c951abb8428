/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

/** A signed-in account as the sign-in service hands it out: ids, tokens and their security values. */
public class AccountInfo implements Parcelable {
    public final String userId;
    public final String encryptedUserId;
    public final String passToken;
    public final String serviceToken;
    public final String security;
    public final String psecurity;

    public AccountInfo(String userId, String encryptedUserId, String passToken, String serviceToken,
                       String security, String psecurity) {
        this.userId = userId;
        this.encryptedUserId = encryptedUserId;
        this.passToken = passToken;
        this.serviceToken = serviceToken;
        this.security = security;
        this.psecurity = psecurity;
    }

    public String getUserId() {
        return userId;
    }

    public String getEncryptedUserId() {
        return encryptedUserId;
    }

    public String getPassToken() {
        return passToken;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public String getSecurity() {
        return security;
    }

    public String getPsecurity() {
        return psecurity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(encryptedUserId);
        dest.writeString(passToken);
        dest.writeString(serviceToken);
        dest.writeString(security);
        dest.writeString(psecurity);
    }

    public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel in) {
            return new AccountInfo(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };
}
