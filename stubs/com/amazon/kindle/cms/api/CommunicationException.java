// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): the service could not be
// reached or refused a call.
package com.amazon.kindle.cms.api;

public class CommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommunicationException(String message) {
        super(message);
    }
}
