/*
 * Group data type with no fields or methods.
 */
package com.zennomex.baselibrary.bean;

public class IMGroupInfo {
}
