package com.zallatra.zallatra.model;

import java.util.List;

/**
 * Server answer. status is "success", "error" (see code and error) or anything else for a fail
 * (see fail).
 */
public class ResponseHeader<T> {
    private String status;
    private int code;
    private String error;
    private List<FailError> fail;
    private T data;

    public String getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public List<FailError> getFail() {
        return fail;
    }

    public T getData() {
        return data;
    }
}
