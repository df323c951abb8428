package backend;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the sign-in service's token authority, shared in-process by the sign-in SDK
 * stand-in (which issues tokens through it) and the backend replacement (which checks the
 * userId / serviceToken cookies against it). Tokens live in memory only.
 */
public final class TokenAuthority {
    private static final Map<String, Set<String>> passTokens = new HashMap<>();
    private static final Map<String, Set<String>> serviceTokens = new HashMap<>();

    private TokenAuthority() {
    }

    /** A new pass token for the user (sign-in). */
    public static synchronized String issuePassToken(String userId) {
        return add(passTokens, userId, "pass-");
    }

    /** A new service token for the user; earlier unexpired ones stay valid. */
    public static synchronized String issueServiceToken(String userId) {
        return add(serviceTokens, userId, "svc-");
    }

    /** A new service token when the pass token is the user's, else null. */
    public static synchronized String refreshServiceToken(String userId, String passToken) {
        return isValidPassToken(userId, passToken) ? issueServiceToken(userId) : null;
    }

    public static synchronized boolean isValidPassToken(String userId, String passToken) {
        return contains(passTokens, userId, passToken);
    }

    /** What the backend checks: the userId and serviceToken cookies of a request. */
    public static synchronized boolean isValidServiceToken(String userId, String serviceToken) {
        return contains(serviceTokens, userId, serviceToken);
    }

    /** Expires every service token of the user: the next API call is unauthorized. */
    public static synchronized void expireServiceTokens(String userId) {
        serviceTokens.remove(userId);
    }

    /** Revokes the user's pass tokens (and service tokens): a refresh then fails. */
    public static synchronized void revokePassTokens(String userId) {
        passTokens.remove(userId);
        serviceTokens.remove(userId);
    }

    private static String add(Map<String, Set<String>> tokens, String userId, String prefix) {
        if (userId == null) {
            throw new IllegalArgumentException("userId is null");
        }
        String token = prefix + UUID.randomUUID().toString().replace("-", "");
        Set<String> set = tokens.get(userId);
        if (set == null) {
            set = new HashSet<>();
            tokens.put(userId, set);
        }
        set.add(token);
        return token;
    }

    private static boolean contains(Map<String, Set<String>> tokens, String userId, String token) {
        Set<String> set = userId == null ? null : tokens.get(userId);
        return set != null && token != null && set.contains(token);
    }
}
