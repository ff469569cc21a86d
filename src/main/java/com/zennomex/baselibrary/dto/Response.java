/*
 * Type with no fields or methods.
 */
package com.zennomex.baselibrary.dto;

public class Response {
}
