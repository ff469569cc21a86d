package com.zennomex.im.model;

/**
 * Asks for up to size messages of a conversation before (UP) or after (DOWN) imTimeStamp.
 */
public class IMHistoryContext {
    private String termId;
    private String searchType;
    private String direction;
    private long imTimeStamp;
    private int size;

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setImTimeStamp(long imTimeStamp) {
        this.imTimeStamp = imTimeStamp;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
