/*
 * A linked list of Account objects, the type the legacy account file deserializes into.
 */
package com.midavel.android.accounts;

import java.util.LinkedList;

public class AccountsArray extends LinkedList<Account> {

}
