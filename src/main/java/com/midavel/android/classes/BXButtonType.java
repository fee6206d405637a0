/*
 * Names six button kinds as plain enum constants with no fields or behavior.
 */
package com.midavel.android.classes;

public enum BXButtonType {
    None, Plus, Send, ContextMenu, SingleSelectList, MultipleSelectList
}
