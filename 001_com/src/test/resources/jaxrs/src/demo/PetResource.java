/*
 * JAX-RS sample: one GET at /pets/{id} returning a string.
 */
package demo;

import javax.ws.rs.*;

@Path("/pets")
public class PetResource {

    @GET
    @Path("/{id}")
    public String getPet(@PathParam("id") long id) {
        return "";
    }
}
