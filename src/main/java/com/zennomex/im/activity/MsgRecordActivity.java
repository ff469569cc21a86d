package com.zennomex.im.activity;

/**
 * The message record's directions: UP loads older messages, DOWN newer ones.
 */
public class MsgRecordActivity {
    public enum Direction {
        UP, DOWN
    }
}
