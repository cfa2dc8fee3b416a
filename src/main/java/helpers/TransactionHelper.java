package helpers;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Starts fragment transactions for the screens.
 */
public class TransactionHelper {

    /**
     * A new transaction of fm; owner is the manager that owns it (the same object at every call).
     */
    public static FragmentTransaction begin(FragmentManager fm, FragmentManager owner) {
        return fm.beginTransaction();
    }
}
