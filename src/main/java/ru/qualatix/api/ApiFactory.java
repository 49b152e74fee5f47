/*
 * Picks the Api implementation for an account type and reads protocol settings from the global
 * settings. Feedly maps the https flag to a Protocol, while BazQux and GoogleReader take the
 * configured protocol directly.
 */
package ru.qualatix.api;

import ru.qualatix.feedly.Feedly;
import ru.qualatix.feedly.Protocol;
import ru.qualatix.greader.BazQux;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.ttrss.TTRss;
import ru.valrazo.ValraZo;
import ru.valrazo.model.AccountType;

public class ApiFactory {
    public static Api create(AccountType accountType) {
        switch (accountType) {
            case FEEDLY:
                return new Feedly(ValraZo.getSettings().https ? Protocol.HTTPS : Protocol.HTTP);
            case BAZQUX:
                return new BazQux(ValraZo.getSettings().protocol);
            case TT_RSS:
                return new TTRss();
        }
        // Any account type not matched above falls back to GoogleReader.
        return new GoogleReader(ValraZo.getSettings().protocol);
    }
}
