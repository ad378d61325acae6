/*
 * Declares an empty public class with no fields or methods, so it holds no state and does nothing.
 */
package com.quadeto.android.datamodel;

public class FileDataStorageManager {
}
