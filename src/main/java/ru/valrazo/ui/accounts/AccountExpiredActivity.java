/*
 * A screen with no layout that starts re-authentication for one account and then finishes. The
 * account id is read from the intent, the account is loaded from the read DAO, and its type and
 * source choose the route. Google source 0, BazQux and TT-RSS open an editor screen with the
 * account's details. Google source 1 and Feedly show a toast and run a token-regeneration task
 * under a progress dialog. finish() runs at the end of onCreate whichever branch was taken.
 */
package ru.valrazo.ui.accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import ru.seldalin.progress.ProgressDialog;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountType;
import ru.valrazo.ui.accounts.classic.ClassicAccountEditor;
import ru.valrazo.ui.accounts.ttrss.TTRssAccountEditor;

public final class AccountExpiredActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be present, because getExtras() is dereferenced directly. A missing id falls
        // back to 0. The returned account is dereferenced without a null check.
        long accountId = getIntent().getExtras().getLong("accountId", 0);
        final Account account = ValraZo.getReadDao().getAccount(accountId);

        if (account.accountType == AccountType.GOOGLE) {
            // A Google account whose source is neither 0 nor 1 matches no branch and gets no
            // action.
            if (account.source == 0)
            {
                Intent intent = new Intent(this, ClassicAccountEditor.class);
                intent.putExtra("accountType", AccountType.GOOGLE);
                intent.putExtra("accountId", account.id);
                intent.putExtra("accountName", account.label);
                startActivity(intent);
            }
            else if (account.source == 1) {
                Toast.makeText(this, R.string.Reauthenticating, Toast.LENGTH_LONG).show();
                ProgressDialog.showProgressDialog(this, new RegenerateTokenTask(account.id, account.label));
            }
        } else if (account.accountType == AccountType.FEEDLY) {
            Toast.makeText(this, R.string.Reauthenticating, Toast.LENGTH_LONG).show();
            ProgressDialog.showProgressDialog(this, new RegenerateFeedlyTokenTask(account));
        } else if (account.accountType == AccountType.BAZQUX) {
            Intent intent = new Intent(this, ClassicAccountEditor.class);
            intent.putExtra("accountId", account.id);
            intent.putExtra("accountName", account.label);
            intent.putExtra("accountType", AccountType.BAZQUX);
            startActivity(intent);
        } else if (account.accountType == AccountType.TT_RSS) {
            Intent intent = new Intent(this, TTRssAccountEditor.class);
            intent.putExtra("accountId", account.id);
            intent.putExtra("url", account.url);
            // Passes the label with the TT-RSS addon suffix cut off. For example, a 10-character
            // label with a 4-character addon yields its first 6 characters. If the label is
            // shorter than the addon, substring throws.
            intent.putExtra("accountName", account.label.substring(0, account.label.length() - AccountType.TT_RSS.getAddon().length()));
            startActivity(intent);
        }

        finish();
    }
}
