/*
 * Empty class whose body holds no members or code.
 */
package com.dalnovex.visitme.android.checkinterminal;

public class DataBindingTriggerClass {
}
