package cern.configdb.fesa;

/**
 * Stores class designs, deployments and instantiation units in the configuration database
 */
public interface FesaDataManagementService {

    void insertClassDesign(String xml, String username, String architecture);

    void insertDeployment(String xml, String username, String architecture);

    void insertInstantiationUnit(String xml, String username);

    /** "NORMAL" refuses a stored unit of the same deploy unit and server, "WIPE" replaces it */
    void insertInstantiationUnit(String xml, String username, String mode);

    String extractInstantiationUnit(String deployUnitName, String serverName);

}
