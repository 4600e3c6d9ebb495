/*
 * Declares an empty utility class with no fields or methods.
 */
package com.jalnedex.edgehvac.core.utils;

public class ReflectUtil {

}
