package com.ixrira.noyau;

/**
 * addMultipart writes the request parameters; receiveResponse sends the request and parses the
 * reply.
 */
public interface HttpMultipart<RequestResponse> {
    public abstract void addMultipart();
    public abstract RequestResponse receiveResponse();
}
