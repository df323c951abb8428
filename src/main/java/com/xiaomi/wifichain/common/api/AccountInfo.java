package com.xiaomi.wifichain.common.api;

import android.accounts.Account;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.passport.accountmanager.MiAccountManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in account: its passport info (ids and pass token) and, in the extended fields, the
 * token and security of each service. Without passport info there is no account. Every change is
 * written to the AccountStore.
 */
public class AccountInfo {
    private static final String TOKEN_SUFFIX = "_serviceToken";
    private static final String SECURITY_SUFFIX = "_security";

    private PassportInfo passportInfo;
    private final HashMap<String, String> extendedFields = new HashMap<>();

    private AccountInfo(PassportInfo passportInfo, Map<String, String> extendedFields) {
        this.passportInfo = passportInfo;
        if (extendedFields != null) {
            this.extendedFields.putAll(extendedFields);
        }
    }

    static AccountInfo create(PassportInfo passportInfo, Map<String, String> extendedFields) {
        return new AccountInfo(passportInfo, extendedFields);
    }

    /**
     * The stored account, or an empty one.
     */
    static AccountInfo load(MiAccountManager accountManager, AccountStore accountStore) {
        AccountInfo stored = accountStore.getAccountInfo();
        return stored != null ? stored : new AccountInfo(null, null);
    }

    public boolean hasAccount() {
        return passportInfo != null && !TextUtils.isEmpty(passportInfo.getUserId());
    }

    /**
     * True when a token of the API service is stored, so the request cookies are to be rebuilt
     * from it.
     */
    boolean needsRefresh() {
        return getServiceInfo(ApiConfig.API_NAME) != null;
    }

    public PassportInfo getPassportInfo() {
        return passportInfo;
    }

    /**
     * Null when no token of the service is stored.
     */
    public ServiceInfo getServiceInfo(String serviceName) {
        String token = extendedFields.get(serviceName + TOKEN_SUFFIX);
        if (token == null) {
            return null;
        }
        return new ServiceInfo(serviceName, token, extendedFields.get(serviceName + SECURITY_SUFFIX));
    }

    Map<String, String> getExtendedFields() {
        return extendedFields;
    }

    void clear(AccountStore accountStore) {
        passportInfo = null;
        extendedFields.clear();
        accountStore.clearAccountInfo();
        accountStore.setAccountType(AccountType.UNKNOWN);
    }

    /**
     * Stores an account of the device: the pass token is the account's password, the auth token
     * (plain "token,security") is the API service's.
     */
    void saveAccount(MiAccountManager accountManager, AccountStore accountStore, Account account,
                     String encryptedUserId, String authToken) {
        saveAccount(accountManager, accountStore, account.name, accountManager.getPassword(account),
                encryptedUserId, authToken);
    }

    /**
     * Stores a new account; the tokens may be given in their plain "token,security" form. The
     * auth token is the API service's.
     */
    void saveAccount(MiAccountManager accountManager, AccountStore accountStore, String userId,
                     String passToken, String encryptedUserId, String authToken) {
        ExtendedAuthToken pass = ExtendedAuthToken.parse(passToken);
        ExtendedAuthToken service = ExtendedAuthToken.parse(authToken);
        passportInfo = new PassportInfo(userId, pass == null ? null : pass.authToken, encryptedUserId);
        extendedFields.clear();
        if (service != null) {
            putService(ApiConfig.API_NAME, service.authToken, service.security);
        }
        accountStore.setAccountType(accountManager.isUseLocal() ? AccountType.LOCAL : AccountType.SYSTEM);
        accountStore.setAccountInfo(this);
    }

    void updateServiceToken(AccountStore accountStore, String serviceName, String serviceToken, String security) {
        putService(serviceName, serviceToken, security);
        accountStore.setAccountInfo(this);
    }

    private void putService(String serviceName, String serviceToken, String security) {
        extendedFields.put(serviceName + TOKEN_SUFFIX, serviceToken);
        if (security != null) {
            extendedFields.put(serviceName + SECURITY_SUFFIX, security);
        } else {
            extendedFields.remove(serviceName + SECURITY_SUFFIX);
        }
    }

    public static class PassportInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String userId;
        private final String passToken;
        private final String cUserId;

        PassportInfo(String userId, String passToken, String cUserId) {
            this.userId = userId;
            this.passToken = passToken;
            this.cUserId = cUserId;
        }

        public String getUserId() {
            return userId;
        }

        public String getPassToken() {
            return passToken;
        }

        /**
         * The encrypted user id.
         */
        public String getCUserId() {
            return cUserId;
        }
    }

    public static class ServiceInfo {
        private final String serviceId;
        private final String serviceToken;
        private final String security;

        ServiceInfo(String serviceId, String serviceToken, String security) {
            this.serviceId = serviceId;
            this.serviceToken = serviceToken;
            this.security = security;
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getServiceToken() {
            return serviceToken;
        }

        public String getToken() {
            return serviceToken;
        }

        public String getSecurity() {
            return security;
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(serviceToken);
        }
    }
}
