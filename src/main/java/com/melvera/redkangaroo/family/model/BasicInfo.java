/*
 * Plain holder of three integer values and one text value, with no parsing logic.
 */
package com.melvera.redkangaroo.family.model;

public class BasicInfo {
    public int status;
    public int number;
    public int flag;
    public String text;
}
