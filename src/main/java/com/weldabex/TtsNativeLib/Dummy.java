/*
 * Declares an empty public class with no fields or methods.
 */
package com.weldabex.TtsNativeLib;

public class Dummy {
}
