/*
 * Declares an empty public class with no fields or methods.
 */
package com.netease.gameservice.util;

public class PomeloMessageHelper {
}
