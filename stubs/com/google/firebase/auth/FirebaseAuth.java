// Stand-in for Firebase Auth (sign-in services are not rebuilt here): accounts by e-mail and password kept in memory for the life of the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * One process-wide instance. Accounts map a lower-cased e-mail to a password, a generated uid and
 * a verified flag (false until a verification link is followed). Every task is already complete
 * when returned, and auth-state listeners run on the calling thread: once when added, then after
 * each sign-in (account creation signs in) and each sign-out of a signed-in user.
 *
 * Failures are FirebaseAuthException whose messages suit the app's mapping
 * (BilliardHutchCloudRepository.friendlyMessage): "already in use" for a taken e-mail, and
 * "password" in the weak-password and wrong-credentials messages. Sign-in gives the same
 * message for an unknown e-mail and a wrong password.
 *
 * Hooks for the start launcher, the local back-end replacement and tests (never app code):
 * uidForIdToken, followVerificationLink, passwordResetRequests, resetForTests.
 */
public final class FirebaseAuth {
    /** Called with the FirebaseAuth whose signed-in user may have changed. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final String ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final class Account {
        final String uid;
        final String email;
        final String password;
        boolean verified;
        boolean verificationSent;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }

    /** What FirebaseUser.reload reads. */
    static final class AccountView {
        final String email;
        final boolean verified;

        AccountView(String email, boolean verified) {
            this.email = email;
            this.verified = verified;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsByUid = new HashMap<>();
    private final Map<String, String> uidByToken = new HashMap<>();
    private final Map<String, String> lastTokenByUid = new HashMap<>();
    private final List<String> resetRequests = new ArrayList<>();
    private final CopyOnWriteArrayList<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts null in every process; Firebase Auth keeps the signed-in user on the device and
     * restores it on the next start.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseApp getApp() {
        return FirebaseApp.getInstance();
    }

    /** Null when signed out. The same object is returned for the whole sign-in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        if (listener == null) return;
        listeners.add(listener);
        // Runs at once on the calling thread; Firebase Auth delivers listener calls on the main
        // thread.
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        if (listener != null) listeners.remove(listener);
    }

    /** Creates the account and signs it in; the new account's e-mail is not verified. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // A null or empty e-mail gives a failed task here; Firebase Auth throws
        // IllegalArgumentException at once when the e-mail or password is null or empty.
        String key = normalize(email);
        FirebaseUser user;
        synchronized (this) {
            if (!EMAIL.matcher(key).matches()) {
                // Each failure is a plain FirebaseAuthException; Firebase Auth raises subclasses
                // such as FirebaseAuthInvalidCredentialsException,
                // FirebaseAuthWeakPasswordException and FirebaseAuthUserCollisionException, so
                // catch blocks for those never match here.
                return Task.forException(new FirebaseAuthException(
                        "ERROR_INVALID_EMAIL", "The e-mail address is not well formed."));
            }
            if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
                return Task.forException(new FirebaseAuthException(
                        "ERROR_WEAK_PASSWORD",
                        "The password is too weak: use at least " + MIN_PASSWORD_LENGTH
                                + " characters."));
            }
            if (accountsByEmail.containsKey(key)) {
                return Task.forException(new FirebaseAuthException(
                        "ERROR_EMAIL_ALREADY_IN_USE",
                        "This e-mail address is already in use by another account."));
            }
            Account account = new Account(newUid(), key, password);
            accountsByEmail.put(key, account);
            accountsByUid.put(account.uid, account);
            user = signInLocked(account);
        }
        notifyListeners();
        // The task is already complete on return, while Firebase Auth completes it later, after
        // the server answers.
        return Task.forResult(new AuthResult(user));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = normalize(email);
        FirebaseUser user;
        synchronized (this) {
            if (!EMAIL.matcher(key).matches()) {
                return Task.forException(new FirebaseAuthException(
                        "ERROR_INVALID_EMAIL", "The e-mail address is not well formed."));
            }
            Account account = accountsByEmail.get(key);
            if (account == null || !account.password.equals(password)) {
                return Task.forException(new FirebaseAuthException(
                        "ERROR_INVALID_CREDENTIAL",
                        "The e-mail address or password is incorrect."));
            }
            user = signInLocked(account);
        }
        notifyListeners();
        return Task.forResult(new AuthResult(user));
    }

    /** Listeners run only when someone was signed in. */
    public void signOut() {
        synchronized (this) {
            if (currentUser == null) return;
            currentUser = null;
        }
        notifyListeners();
    }

    /** Records the request (see passwordResetRequests); fails for an unknown e-mail. */
    public Task<Void> sendPasswordResetEmail(String email) {
        String key = normalize(email);
        synchronized (this) {
            if (!EMAIL.matcher(key).matches()) {
                return Task.forException(new FirebaseAuthException(
                        "ERROR_INVALID_EMAIL", "The e-mail address is not well formed."));
            }
            if (!accountsByEmail.containsKey(key)) {
                return Task.forException(new FirebaseAuthException(
                        "ERROR_USER_NOT_FOUND", "There is no account for this e-mail address."));
            }
            // Nothing is e-mailed; Firebase Auth sends a reset message to the address.
            resetRequests.add(key);
        }
        return Task.forResult(null);
    }

    // ---- stand-in-only hooks (launcher, local back-end replacement, tests) ----

    /** The uid a token from FirebaseUser.getIdToken was issued to, or null for any other string. */
    public static String uidForIdToken(String token) {
        if (token == null) return null;
        synchronized (INSTANCE) {
            String uid = INSTANCE.uidByToken.get(token);
            return uid != null && INSTANCE.accountsByUid.containsKey(uid) ? uid : null;
        }
    }

    /**
     * Follows the verification link last sent to this e-mail: the account becomes verified.
     * Returns false (and changes nothing) when there is no such account or no link was sent.
     * A signed-in FirebaseUser sees the change only after its reload().
     */
    public static boolean followVerificationLink(String email) {
        synchronized (INSTANCE) {
            Account account = INSTANCE.accountsByEmail.get(normalize(email));
            if (account == null || !account.verificationSent) return false;
            account.verified = true;
            account.verificationSent = false;
            return true;
        }
    }

    /** E-mails (lower-cased) that password resets were sent to, oldest first. */
    public static List<String> passwordResetRequests() {
        synchronized (INSTANCE) {
            return new ArrayList<>(INSTANCE.resetRequests);
        }
    }

    /**
     * Back to a fresh process: no accounts, tokens or reset requests, nobody signed in and no
     * registered listeners. Listeners are dropped without being called.
     */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.accountsByEmail.clear();
            INSTANCE.accountsByUid.clear();
            INSTANCE.uidByToken.clear();
            INSTANCE.lastTokenByUid.clear();
            INSTANCE.resetRequests.clear();
            INSTANCE.currentUser = null;
        }
        INSTANCE.listeners.clear();
    }

    // ---- used by FirebaseUser ----

    synchronized AccountView accountView(String uid) {
        Account account = accountsByUid.get(uid);
        return account == null ? null : new AccountView(account.email, account.verified);
    }

    synchronized boolean markVerificationSent(String uid) {
        Account account = accountsByUid.get(uid);
        if (account == null) return false;
        account.verificationSent = true;
        return true;
    }

    synchronized String idTokenFor(String uid, boolean forceRefresh) {
        if (!accountsByUid.containsKey(uid)) return null;
        String token = lastTokenByUid.get(uid);
        if (token == null || forceRefresh) {
            // This is not a signed JWT as Firebase Auth issues, and it never expires, so without
            // forceRefresh one token serves the user for the whole process.
            token = "local-id-token." + randomString(40);
            uidByToken.put(token, uid);
            lastTokenByUid.put(uid, token);
        }
        return token;
    }

    static FirebaseAuthException accountGone() {
        return new FirebaseAuthException(
                "ERROR_USER_NOT_FOUND", "This account no longer exists. Sign in again.");
    }

    // ---- internals ----

    private FirebaseUser signInLocked(Account account) {
        currentUser = new FirebaseUser(this, account.uid, account.email, account.verified);
        return currentUser;
    }

    /** A listener removed by an earlier one during the same round is not called. */
    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        }
    }

    private String newUid() {
        String uid;
        do {
            uid = randomString(28);
        } while (accountsByUid.containsKey(uid));
        return uid;
    }

    private String randomString(int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            out.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return out.toString();
    }

    private static String normalize(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }
}
