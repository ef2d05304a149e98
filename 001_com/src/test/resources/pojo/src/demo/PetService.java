/*
 * Annotated RPC sample; its public method becomes POST /getPet.
 */
package demo;

import org.apache.servicecomb.provider.pojo.RpcSchema;

@RpcSchema(schemaId = "pets")
public class PetService {

    public String getPet(String name) {
        return name;
    }
}
