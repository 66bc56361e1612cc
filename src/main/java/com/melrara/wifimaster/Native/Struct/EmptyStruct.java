/*
 * Declares a type with no fields or methods, so its instances carry no data.
 */
package com.melrara.wifimaster.Native.Struct;

public class EmptyStruct {
}
