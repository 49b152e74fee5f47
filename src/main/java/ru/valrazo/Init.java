/*
 * Process-wide holder of the selected account, read through the read DAO when an instance is
 * built; get returns null until initFull or initAccount has run.
 */
package ru.valrazo;

import java.io.Serializable;

import ru.valrazo.model.Account;

public final class Init implements Serializable {

	private static volatile Init init;

	public final Account account;

	public static synchronized Init get() {
		return init;
	}

	public static synchronized Init initFull() {
		init = new Init();
		return init;
	}

	public static synchronized Init initAccount() {
		if (init != null) {
			init = new Init();
		} else {
			Init.initFull();
		}
		return init;
	}

	private Init() {
		account = ValraZo.getReadDao().getSelectedAccount();
	}
}
