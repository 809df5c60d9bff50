// Stand-in for the platform's database kernel (matrix.db): a listener called on a transaction's start, commit, abort.
package matrix.db;

import matrix.util.MatrixException;

public interface TransactionListener {

    void onStart(Context context);

    void onCommit(Context context) throws MatrixException;

    void onAbort(Context context);
}
