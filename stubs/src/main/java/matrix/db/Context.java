// Stand-in for the platform's database kernel (matrix.db): a user's session on the in-memory database, with its
// transaction (undo log, touched items for the transaction report, listeners called on start/commit/abort).
package matrix.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

public class Context {

    /** The session of a context: its language and vault. */
    public class Session {
        public String getLanguage() {
            return locale.getLanguage();
        }

        public String getVault() {
            return vault;
        }
    }

    private String user;
    private final Deque<String> pushedUsers = new ArrayDeque<>();
    private String application = "VPLM";
    private Locale locale = Locale.ENGLISH;
    private String vault = "vplm";
    private final String tenant;
    private final Map<String, String> customData = new HashMap<>();

    private boolean transactionActive;
    private final List<Runnable> undoLog = new ArrayList<>();
    private final Set<Database.Item> touched = new LinkedHashSet<>();
    private final Set<Database.Item> created = new LinkedHashSet<>();

    /** A session for the given user (the REST host stand-in makes one per request). */
    public Context(String user) {
        this.user = user;
        this.tenant = "OnPremise";
    }

    public String getUser() {
        return user;
    }

    /** Runs as another user until popContext (the platform's agent-user switch). */
    public void pushContext(String otherUser) {
        pushedUsers.push(user);
        user = otherUser;
    }

    public void popContext() throws MatrixException {
        if (pushedUsers.isEmpty()) {
            throw new MatrixException("No context to pop");
        }
        user = pushedUsers.pop();
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public Locale getLocale() {
        return locale;
    }

    public Vault getVault() {
        return new Vault(vault);
    }

    public Session getSession() {
        return new Session();
    }

    public String getTenantUid() {
        return tenant;
    }

    public String getCustomData(String key) {
        return customData.get(key);
    }

    public void setCustomData(String key, String value) {
        customData.put(key, value);
    }

    /** Ends the session (nothing is held open by the in-memory database). */
    public void close() {
    }

    public void shutdown() {
        if (transactionActive) {
            abortQuietly();
        }
    }

    // ------------------------------------------------------------------ transactions

    public boolean isTransactionActive() {
        return transactionActive;
    }

    public void start(boolean update) throws MatrixException {
        start(update, true, true);
    }

    public void start(boolean update, boolean wait, boolean history) throws MatrixException {
        if (transactionActive) {
            throw new MatrixException("A transaction is already active");
        }
        transactionActive = true;
        undoLog.clear();
        touched.clear();
        created.clear();
        for (TransactionListener l : Database.listeners()) {
            l.onStart(this);
        }
    }

    /** Commits: the listeners run first (they may still write, or abort and throw); then the changes are kept. */
    public void commit() throws MatrixException {
        if (!transactionActive) {
            throw new MatrixException("No transaction is active");
        }
        for (TransactionListener l : Database.listeners()) {
            l.onCommit(this);
            if (!transactionActive) {
                return;
            }
        }
        transactionActive = false;
        undoLog.clear();
        touched.clear();
        created.clear();
    }

    public void commitWithCheck() throws MatrixException {
        commit();
    }

    public void abort() throws MatrixException {
        if (!transactionActive) {
            throw new MatrixException("No transaction is active");
        }
        abortQuietly();
        for (TransactionListener l : Database.listeners()) {
            l.onAbort(this);
        }
    }

    private void abortQuietly() {
        synchronized (Database.LOCK) {
            for (int i = undoLog.size() - 1; i >= 0; i--) {
                undoLog.get(i).run();
            }
        }
        undoLog.clear();
        touched.clear();
        created.clear();
        transactionActive = false;
    }

    /** Records how to undo a change made in the active transaction. */
    void undo(Runnable r) {
        if (transactionActive) {
            undoLog.add(r);
        }
    }

    void touched(Database.Item it) {
        if (transactionActive) {
            touched.add(it);
        }
    }

    void created(Database.Item it) {
        if (transactionActive) {
            created.add(it);
        }
    }

    boolean wasCreated(Database.Item it) {
        return created.contains(it);
    }

    /** Items created or changed in the active transaction, for "print transaction report". */
    List<Database.Item> touchedItems() {
        return new ArrayList<>(touched);
    }
}
