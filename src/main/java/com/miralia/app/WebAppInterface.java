/*
 * Declares an empty public class with no members.
 */
package com.miralia.app;

public class WebAppInterface {
}
