package com.zennomex.plugin.bean;

/**
 * A print plug-in's answer to the page: whether it worked, the action, and the data.
 */
public class PrintResponse<T> {
    private boolean success;
    private String function;
    private T data;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setData(T data) {
        this.data = data;
    }
}
