package cern.configdb.fesa.client;

import cern.configdb.fesa.FesaDataManagementService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 
 * Client for {@link FesaDataManagementService}
 *
 */
public class FesaDataManagementClient {

    static {
        // set before the logger and the instance cache are created
        System.setProperty("config.properties", "gsi_dev_datasource.properties");
    }

    private static final Logger LOGGER = Logger.getLogger(FesaDataManagementClient.class);

    /**
     * One client instance per environment
     * 
     * @deprecated
     */
    @Deprecated
    private static final Map<DbEnvironment, FesaDataManagementClient> instances = new HashMap<>();

    private ApplicationContext context;

    private FesaDataManagementService service;

    /**
     * Specify the desired destination
     * 
     *
     */
    public enum DbEnvironment {

        DEV_GSI("resources/gsi-dev-datasource.properties"), // developer db
        TEST_GSI("resources/gsi-test-datasource.properties"), // test db
        TEST12_GSI("resources/gsi-test-12-datasource.properties"),
        TEST_GSI_REMOTE("resources/gsi-fesa-test-client.properties"),
        PRO_GSI("resources/gsi-pro-datasource.properties"); // production db

        private String configFile;

        private DbEnvironment(String configFile) {
            this.configFile = configFile;
        }

        public String getConfigFileName() {
            return this.configFile;
        }

    }

    /**
     * Specify if you want to delete the previous package or not
     */
    public static enum InsertionMode {
        NORMAL, WIPE
    }

    /**
     * Only getInstance creates clients, so service is always set before a caller can reach it.
     */
    private FesaDataManagementClient() {

    }

    /**
     * Getter for the End-Users
     * 
     * @return the data management service
     */
    public FesaDataManagementService getDataManagementService() {
        return service;
    }

    /**
     * @see FesaDataManagementService#insertClassDesign(String, String, String)
     * 
     * @deprecated use {@link #getDataManagementService()} instead
     */
    @Deprecated
    public void insertClassDesign(String xml, String username, String architecture) {
        service.insertClassDesign(xml, username, architecture);
    }

    /**
     * @see FesaDataManagementService#insertDeployment(String, String, String)
     * 
     * @deprecated use {@link #getDataManagementService()} instead
     */
    @Deprecated
    public void insertDeployment(String xml, String username, String architecture) {
        service.insertDeployment(xml, username, architecture);
    }

    // ---- IU insertion
    /**
     * @see FesaDataManagementService#insertInstantiationUnit(String, String)
     * 
     * @deprecated use {@link #getDataManagementService()} instead
     */
    @Deprecated
    public void insertInstantiationUnit(String xml, String username) {
        service.insertInstantiationUnit(xml, username);
    }

    /**
     * @see FesaDataManagementService#insertInstantiationUnit(String, String, String)
     * 
     * @deprecated use {@link #getDataManagementService()} instead
     */
    @Deprecated
    public void insertInstantiationUnit(String xml, String username, InsertionMode mode) {
        // Checked here because mode.toString() would otherwise fail with a NullPointerException
        // instead of a clear message.
        if (mode == null) {
            throw new IllegalArgumentException("InsertionMode can't be null");
        }
        // The enum's default toString passes its constant name, "NORMAL" or "WIPE", to the
        // service.
        service.insertInstantiationUnit(xml, username, mode.toString());
    }

    /**
     * @see FesaDataManagementService#extractInstantiationUnit(String, String)
     * 
     * @deprecated use {@link #getDataManagementService()} instead
     */
    @Deprecated
    public String extractInstantiationUnit(String deployUnitName, String serverName) {
        return service.extractInstantiationUnit(deployUnitName, serverName);
    }

    /**
     * @param environment the desired destination
     * @return a client singleton
     */
    public static synchronized FesaDataManagementClient getInstance(DbEnvironment environment) {
        if (environment == null) {
            throw new IllegalArgumentException("DbEnvironment can't be null");
        }
        // Runs under the class lock, so each environment gets exactly one client. If initialize
        // throws, nothing is cached and the next call tries again.
        if (!instances.containsKey(environment)) {
            FesaDataManagementClient newInstance = new FesaDataManagementClient();
            newInstance.initialize(environment);
            instances.put(environment, newInstance);
        }
        return instances.get(environment);
    }

    private void initialize(DbEnvironment environment) {
        // Logged before the context is built, so a failed connection still shows which file was
        // used.
        LOGGER.info(String.format("Connecting to environment '%s' using '%s' file", environment.name(), environment.configFile));

        // These properties are process-wide and must be set before the context below is created.
        // Building a client for another environment overwrites them.
        System.setProperty("fesa.client.contextPropertyLocation", environment.configFile);
        System.setProperty("fesa.server.configuration", environment.configFile);

        // Connection: remote use
        String remoteEnv = System.getProperty("gsi.fesa.client.dbenvironment.remote", "false");

        // Only "true", in any case, selects the remote context. An unset property or any other
        // value falls back to the local context.
        if ("true".equalsIgnoreCase(remoteEnv)) { // use remote connection
            this.context = new ClassPathXmlApplicationContext("resources/gsi-client-context-remote.xml");
        } else { // use local connection
            this.context = new ClassPathXmlApplicationContext("resources/gsi-client-context-local.xml");
        }

        // Lookup is by type, so the context must hold exactly one FesaDataManagementService bean,
        // or Spring throws here.
        this.service = this.context.getBean(FesaDataManagementService.class);

    }

}
