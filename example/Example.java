/*
 * Reads three XML files, stores them as class design, deployment and instantiation unit through
 * the chosen environment's service, then prints the unit stored for the given deploy unit and
 * server.
 */
import cern.configdb.fesa.client.FesaDataManagementClient;

import java.nio.file.Files;
import java.nio.file.Path;

// arguments: ENVIRONMENT class-design.xml deployment.xml unit.xml DEPLOY_UNIT SERVER
public class Example {

    public static void main(String[] args) throws Exception {
        // valueOf needs the exact constant name and throws IllegalArgumentException for any other
        // text.
        var service = FesaDataManagementClient.getInstance(FesaDataManagementClient.DbEnvironment.valueOf(args[0])).getDataManagementService();
        service.insertClassDesign(Files.readString(Path.of(args[1])), "example", "x86");
        service.insertDeployment(Files.readString(Path.of(args[2])), "example", "x86");
        service.insertInstantiationUnit(Files.readString(Path.of(args[3])), "example");
        System.out.println(service.extractInstantiationUnit(args[4], args[5]));
    }

}
