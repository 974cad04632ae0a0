package com.weldavel.game321sdk.data.enums;

/**
 * The kinds of account a player can sign in with or bind.
 */
public enum AccountType {
	Google, Facebook, Telratro, Guest
}
