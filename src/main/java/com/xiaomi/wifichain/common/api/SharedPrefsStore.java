/*
 * Stores account state in the private "Account" shared preferences: the account type as an enum
 * ordinal under account_type, and the account info as a hex string of Java-serialized data under
 * encoded_account. Writes use apply, so they are written to disk in the background while later
 * reads in this process already see them. SerializableAccountInfo does the encoding and decoding.
 */
package com.xiaomi.wifichain.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

class SharedPrefsStore implements AccountStore {
    private Context context;

    SharedPrefsStore(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("Account", Context.MODE_PRIVATE);
    }

    @Override
    public AccountType getAccountType() {
        // A missing value reads as -1, and any ordinal outside the enum falls back to UNKNOWN.
        // Because ordinals are stored, reordering AccountType changes what saved values mean.
        int ordinal = getPrefs().getInt("account_type", -1);
        AccountType[] values = AccountType.values();
        // check that ordinal is in bounds of values before indexing
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : AccountType.UNKNOWN;
    }

    @Override
    public void setAccountInfo(AccountInfo accountInfo) {
        // serialize returns null on an IOException, and putString with null removes the key, so a
        // failed encoding leaves no stored account.
        String encode = new SerializableAccountInfo().serialize(accountInfo);
        getPrefs().edit().putString("encoded_account", encode).apply();
    }

    @Override
    public void setAccountType(AccountType accountType) {
        getPrefs().edit().putInt("account_type", accountType.ordinal()).apply();
    }

    @Override
    public AccountInfo getAccountInfo() {
        String encoded = getPrefs().getString("encoded_account", null);
        AccountInfo accountInfo = null;
        // An absent or empty value yields null, and so does a string that fails to deserialize.
        if (!TextUtils.isEmpty(encoded)) {
            accountInfo = new SerializableAccountInfo().deserialize(encoded);
        }
        return accountInfo;
    }

    @Override
    public void clearAccountInfo() {
        // Only the account info is removed; the stored account type is kept.
        getPrefs().edit().remove("encoded_account").apply();
    }

    private static class SerializableAccountInfo implements Serializable {
        /**
         * Fixed so strings written by one build still deserialize in another, as long as the class
         * layout stays compatible.
         */
        private static final long serialVersionUID = -5499321915333515087L;
        private transient AccountInfo accountInfo;

        private static String toHex(byte[] bytes) {
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Pads to two lowercase digits per byte: 10 becomes "0a", and -1, masked to 255,
                // becomes "ff".
                hex.append((b & 0xFF) < 0x10 ? "0" : "").append(Integer.toHexString(b & 0xFF));
            }
            return hex.toString();
        }

        private static byte[] fromHex(String hex) {
            // Expects an even-length string of hex digits; an odd length makes charAt(i + 1)
            // throw. Example: "0a" gives (0 << 4) + 10 = 10.
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < hex.length(); i += 2) {
                bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
            }
            return bytes;
        }

        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
            // Reads in the same order writeObject wrote: the passport info first, then the
            // extended-fields map.
            AccountInfo.PassportInfo passportInfo = (AccountInfo.PassportInfo) stream.readObject();
            //noinspection unchecked
            Map<String, String> extendedFields = (Map<String, String>) stream.readObject();
            accountInfo = AccountInfo.create(passportInfo, extendedFields);
        }

        private void writeObject(ObjectOutputStream stream) throws IOException {
            stream.writeObject(accountInfo.getPassportInfo());
            stream.writeObject(accountInfo.getExtendedFields());
        }

        AccountInfo deserialize(String encoded) {
            byte[] bytes = fromHex(encoded);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            ObjectInputStream objectInputStream = null;
            try {
                objectInputStream = new ObjectInputStream(byteArrayInputStream);
                SerializableAccountInfo serializableAccountInfo = (SerializableAccountInfo) objectInputStream.readObject();
                return serializableAccountInfo.accountInfo;
            } catch (IOException | ClassNotFoundException e) {
                // Malformed data or unknown classes end up here, and the method then returns null.
                e.printStackTrace();
            } finally {
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        String serialize(AccountInfo accountInfo) {
            // Set before writing so that writeObject, which the stream calls on this instance, has
            // the info to write.
            this.accountInfo = accountInfo;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = null;
            try {
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(this);
            } catch (IOException e) {
                return null;
            } finally {
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The bytes are taken after the finally block closes the stream, which flushes its
            // buffer; reading them earlier could miss buffered data.
            byte[] bytes = byteArrayOutputStream.toByteArray();
            return toHex(bytes);
        }
    }
}
