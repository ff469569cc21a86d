/*
 * A model type with no fields or methods; instances carry no data.
 */
package com.zennomex.im.model;

public class ImHistoryDate {
}
