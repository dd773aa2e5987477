// Stand-in of the controller SDK type ControllerResource, written from the program's calls.
package com.hp.sdn.rs.misc;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Base of the program's REST resources. */
public abstract class ControllerResource {

    /** 200 with the given JSON text as body. */
    protected Response.ResponseBuilder ok(String json) {
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE);
    }

    /** 200 without body. */
    protected Response.ResponseBuilder ok() {
        return Response.ok();
    }
}
