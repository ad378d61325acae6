/*
 * Declares an empty public class with no fields or methods, so it holds no state.
 */
package com.quadeto.android.files;

public class FileOperationsHelper {
}
